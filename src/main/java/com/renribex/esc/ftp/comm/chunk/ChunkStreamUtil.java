/*
 * Reads one chunk from a stream: a 4-byte length header, then that many body bytes, returned as
 * one array whose first four bytes repeat the header.
 */
package com.renribex.esc.ftp.comm.chunk;

import com.renribex.esc.ftp.comm.constant.SysConst;
import com.renribex.esc.ftp.comm.util.BytesUtil;
import com.renribex.esc.ftp.comm.util.IOUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class ChunkStreamUtil {
	
	/**
	 * 从流中读取一个分包
	 * @param in
	 * @return
	 * @throws IOException
	 */
	public static byte[] readChunk(InputStream in)throws IOException{
		//读包长度
		byte[] lenBytes = new byte[4]; 
		IOUtil.readFully(in, lenBytes, 0, lenBytes.length);
		
		//还原int
		int total = BytesUtil.bytes2Int(lenBytes);
		if (total < 0 || total > Integer.MAX_VALUE - 4) {
			throw new IOException("invalid chunk length: " + total);
		}
		
		//读整个包（缓冲区随已读数据逐步扩大）
		byte[] bytes = new byte[4 + Math.min(total, SysConst.DefPieceNum)];
		int filled = 0;
		while (filled < total) {
			// The buffer grows only when full, doubling but never past 4 + total: with total
			// 1,200,000 it goes from 524,292 to 1,048,584, then to 1,200,004 bytes.
			if (4 + filled == bytes.length) {
				int newLen = (int) Math.min(4L + total, 2L * bytes.length);
				bytes = Arrays.copyOf(bytes, newLen);
			}
			int n = bytes.length - 4 - filled;
			IOUtil.readFully(in, bytes, 4 + filled, n);
			filled += n;
		}
		
		//包长度部分
		System.arraycopy(lenBytes, 0, bytes, 0, 4);
				
		return bytes;
	}
	
}
