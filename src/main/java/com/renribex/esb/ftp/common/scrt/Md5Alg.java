/*
 * Accumulates one MD5 over any number of update calls, each covering len bytes of buf from offset;
 * the result is 32 hex characters for the 16-byte digest.
 */
package com.renribex.esb.ftp.common.scrt;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;

/**
 * 可分段累加的MD5计算。
 */
public class Md5Alg {

	private final MessageDigest digest;

	public Md5Alg() {
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public void update(byte[] buf, int offset, int len) {
		digest.update(buf, offset, len);
	}

	/** 结束计算并返回小写十六进制MD5，之后可重新累加 */
	public String digestAndString() {
		return Hex.encodeHexString(digest.digest());
	}
}
