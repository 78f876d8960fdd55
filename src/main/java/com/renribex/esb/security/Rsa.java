/*
 * Wraps javax.crypto RSA with PKCS#1 v1.5 padding in ECB mode for single-block encryption and
 * decryption, plus 2048-bit key pair generation. Each method builds its own Cipher or generator,
 * logs any exception and returns null instead of throwing.
 */
package com.renribex.esb.security;

import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.Cipher;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Rsa {
	
	private static Log log = LogFactory.getLog(Rsa.class);
	/**
	 * 用RSA算法，对数据进行加密
	 * 
	 * @param bytes
	 *            需要加密的数据
	 * @param pk
	 *            加密用的密钥。传入进来有可能是公钥也可能是私钥
	 * @return 加密好的数据
	 */
	public static byte[] encryptRsa(byte[] bytes, Key pk) {
		Cipher cipher = null;
		byte[] retdata = null;
		try {
			cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, pk);
			// With PKCS#1 padding one call takes at most the key length minus 11 bytes; for a
			// 2048-bit key that is 256 - 11 = 245 bytes, and larger input yields null.
			retdata = cipher.doFinal(bytes);
		} catch (Exception e) {
			log.error("encrypt with rsa error:" + e, e);
		}
		return retdata;
	}
	/**
	 * 用RSA算法，对数据进行解密
	 * 
	 * @param bytes
	 *            需要解密的数据
	 * @param pk
	 *            解密用的密钥。传入进来有可能是公钥也可能是私钥
	 * @return 解密后的数据
	 */
	public static byte[] decryptRsa(byte[] bytes, Key pk) {
		Cipher cipher = null;
		byte[] retdata = null;
		try {
			cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, pk);
			// Input must be one whole cipher block, 256 bytes for a 2048-bit key; a wrong key or
			// bad padding yields null.
			retdata = cipher.doFinal(bytes);
		} catch (Exception e) {
			log.error("decrypt with rsa error:" + e, e);
		}
		return retdata;
	}
	
	public static KeyPair getKeyPair() {
		KeyPairGenerator keyGen = null;
		KeyPair key = null;
		try {
			keyGen = KeyPairGenerator.getInstance("RSA");

			keyGen.initialize(2048);
			key = keyGen.generateKeyPair();
		} catch (Exception e) {
			log.error("get key pair for ras error:" + e, e);
		}
		return key;
	}
}
