/*
 * Reads a fixed-length body from a stream, blocking until exactly length bytes arrive. A length of
 * 0 returns an empty array.
 */
package com.renribex.esb.server.global;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * HTTP报文读取工具
 */
public class HttpConnUtil {

	/**
	 * 读取正好length个字节，数据不足时抛出EOFException
	 */
	public static byte[] readLenContent(InputStream in, int length) throws IOException {
		byte[] data = new byte[length];
		new DataInputStream(in).readFully(data);
		return data;
	}
}
