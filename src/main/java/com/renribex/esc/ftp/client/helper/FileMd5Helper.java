package com.renribex.esc.ftp.client.helper;

import com.renribex.esb.ftp.common.scrt.Md5Alg;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 文件前段内容的MD5（断点续传时重新计算已传部分）
 */
public class FileMd5Helper {

	/**
	 * 读取文件开头 position 个字节，累加到 md5Alg
	 * @param raf 文件
	 * @param position 字节数
	 * @param md5Alg MD5算法
	 */
	public static void md5(RandomAccessFile raf, long position, Md5Alg md5Alg) throws IOException {
		byte[] buf = new byte[64 * 1024];
		raf.seek(0);
		long left = position;
		while (left > 0) {
			// The cast cannot overflow: the length is at most the 64 KiB buffer.
			int read = raf.read(buf, 0, (int) Math.min(buf.length, left));
			// A file shorter than position fails here instead of yielding a digest of fewer bytes.
			if (read < 0) {
				throw new IOException("文件长度不足" + position);
			}
			md5Alg.update(buf, 0, read);
			left -= read;
		}
	}
}
