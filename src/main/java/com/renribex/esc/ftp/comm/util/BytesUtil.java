package com.renribex.esc.ftp.comm.util;

/**
 * 字节与基本类型转换（大端序）
 */
public class BytesUtil {

	/**
	 * int 转 4 字节
	 */
	public static byte[] int2Bytes(int v) {
		// Big-endian: 0x01020304 becomes {1, 2, 3, 4}.
		return new byte[] { (byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v };
	}

	/**
	 * 4 字节还原 int
	 */
	public static int bytes2Int(byte[] bytes) {
		return bytes2Int(bytes, 0);
	}

	/**
	 * 从 offset 起的 4 字节还原 int
	 */
	public static int bytes2Int(byte[] bytes, int offset) {
		// & 0xFF stops sign extension. Without it, byte 0xFF would set all upper bits of the
		// result.
		return ((bytes[offset] & 0xFF) << 24) | ((bytes[offset + 1] & 0xFF) << 16)
				| ((bytes[offset + 2] & 0xFF) << 8) | (bytes[offset + 3] & 0xFF);
	}
}
