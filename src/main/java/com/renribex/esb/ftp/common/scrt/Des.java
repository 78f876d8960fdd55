/*
 * Runs 3DES in ECB mode with PKCS5 padding through the standard JCE API and turns any
 * GeneralSecurityException into an IllegalStateException.
 */
package com.renribex.esb.ftp.common.scrt;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * 3DES(DESede/ECB/PKCS5Padding)加解密，密钥取前24字节。
 */
public class Des {

	/** 密钥字符串转字节使用的字符集 */
	public static final Charset charset = StandardCharsets.UTF_8;

	public static byte[] encrypt3DES(byte[] data, byte[] key) {
		return crypt(Cipher.ENCRYPT_MODE, data, key);
	}

	public static byte[] decrypt3DES(byte[] data, byte[] key) {
		return crypt(Cipher.DECRYPT_MODE, data, key);
	}

	private static byte[] crypt(int mode, byte[] data, byte[] key) {
		try {
			Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
			// DESedeKeySpec needs at least 24 key bytes and ignores any beyond; a shorter key
			// fails here. Encryption pads up to the next multiple of 8, so 16 input bytes give 24
			// and 10 give 16.
			cipher.init(mode, SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(key)));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("3DES加解密出错", e);
		}
	}
}
