// 替身：代替神州数码 EAI 库的 com.dc.util.StringUtils（字节数组的十六进制显示）
package com.dc.util;

public class StringUtils {
	public static String bytesToString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}
}
