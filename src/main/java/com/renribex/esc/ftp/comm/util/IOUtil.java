/*
 * Reads an exact byte count from a stream, looping because one read may return fewer bytes than
 * asked.
 */
package com.renribex.esc.ftp.comm.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * 流读取工具
 */
public class IOUtil {

	/**
	 * 从流中读满 len 个字节，流提前结束时抛出 EOFException
	 */
	public static void readFully(InputStream in, byte[] bytes, int offset, int len) throws IOException {
		int n = 0;
		while (n < len) {
			int count = in.read(bytes, offset + n, len - n);
			// Only a negative count ends the loop early; a len of 0 never calls read.
			if (count < 0) {
				throw new EOFException("连接已关闭，已读 " + n + " 字节，需读 " + len + " 字节");
			}
			n += count;
		}
	}
}
