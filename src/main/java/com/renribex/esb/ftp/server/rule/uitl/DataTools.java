/*
 * Static helper that turns a hexadecimal string into bytes.
 */
package com.renribex.esb.ftp.server.rule.uitl;

public class DataTools {

	/**
	 * 十六进制字符串转换为字节数组，每两个字符一个字节
	 * @param hexStr 十六进制字符串（长度为偶数）
	 * @return 字节数组
	 */
	public static byte[] hexStrToByte(String hexStr) {
		byte[] ret = new byte[hexStr.length() / 2];
		for (int i = 0; i < ret.length; i++) {
			// Example: "0aff" gives 10, then -1 after the byte cast. An odd final character is
			// ignored because the length is halved downward.
			ret[i] = (byte) Integer.parseInt(hexStr.substring(2 * i, 2 * i + 2), 16);
		}
		return ret;
	}
}
