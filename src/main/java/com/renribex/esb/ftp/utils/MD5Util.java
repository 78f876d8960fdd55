/*
 * Computes the MD5 of text, or of a file's leading bytes. The file variants stream through Md5Alg
 * in 64 KiB blocks and return null on any read failure.
 */
package com.renribex.esb.ftp.utils;

import com.renribex.esb.ftp.common.scrt.Md5Alg;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * MD5工具，结果为小写十六进制。
 */
public class MD5Util {

	public static String md5(String text) {
		return DigestUtils.md5Hex(text.getBytes(StandardCharsets.UTF_8));
	}

	/** 整个文件的MD5，文件不可读时返回null */
	public static String md5(File file) {
		return md5(file, Long.MAX_VALUE);
	}

	/** 文件前 length 字节的MD5，文件不可读时返回null */
	public static String md5(File file, long length) {
		Md5Alg alg = new Md5Alg();
		byte[] buf = new byte[64 * 1024];
		try (InputStream in = new FileInputStream(file)) {
			long left = length;
			int n;
			// Each read asks only for the bytes still wanted, so the int cast never exceeds 65536.
			// For example, length 100000 reads 65536 bytes and then 34464, while length 0 digests
			// no bytes.
			while (left > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, left))) > 0) {
				alg.update(buf, 0, n);
				left -= n;
			}
		} catch (IOException e) {
			return null;
		}
		return alg.digestAndString();
	}
}
