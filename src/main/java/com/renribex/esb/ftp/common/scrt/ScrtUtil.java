/*
 * Groups the crypto helpers of the file transfer. encryptEsb and decryptEsb pair 3DES under one
 * fixed key with Base64 text, getDesKey draws a random session key from SecureRandom, and
 * to3DesKey stretches that key for Des.
 */
package com.renribex.esb.ftp.common.scrt;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * 加密工具：配置文件中 ${3DES} 密码的加解密、会话DES密钥、Base64。
 */
public class ScrtUtil {

	/** 配置文件密码加密使用的固定密钥 */
	private static final byte[] ESB_KEY = "renribex-esb-ftp-3deskey".getBytes(StandardCharsets.US_ASCII);

	private static final SecureRandom RANDOM = new SecureRandom();

	/** 加密配置文件中的密码，返回Base64文本(不含 ${3DES} 前缀)；null 原样返回（如尚未算出的文件MD5） */
	public static String encryptEsb(String plain) {
		if (plain == null) {
			return null;
		}
		// The text is converted to UTF-8, then 3DES-encrypted, then Base64-encoded; decryptEsb
		// undoes these steps in reverse order.
		return encodeBase64(Des.encrypt3DES(plain.getBytes(StandardCharsets.UTF_8), ESB_KEY));
	}

	/** 解密 encryptEsb 的结果；null 原样返回（如配置文件中没有该项） */
	public static String decryptEsb(String cipher) {
		if (cipher == null) {
			return null;
		}
		return new String(Des.decrypt3DES(decodeBase64(cipher), ESB_KEY), StandardCharsets.UTF_8);
	}

	/** 生成8字节的会话DES密钥 */
	public static byte[] getDesKey() {
		byte[] key = new byte[8];
		RANDOM.nextBytes(key);
		return key;
	}

	/** 将8字节会话密钥重复三次，得到24字节的3DES密钥 */
	public static byte[] to3DesKey(byte[] desKey) {
		byte[] key = new byte[24];
		// Copies the key repeatedly until 24 bytes are filled, truncating the last copy. An 8-byte
		// key lands at offsets 0, 8 and 16; a 5-byte key lands at 0, 5, 10 and 15, with 4 bytes at
		// 20.
		for (int i = 0; i < 24; i += desKey.length) {
			System.arraycopy(desKey, 0, key, i, Math.min(desKey.length, 24 - i));
		}
		return key;
	}

	public static String encodeBase64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decodeBase64(String data) {
		return Base64.getDecoder().decode(data);
	}
}
