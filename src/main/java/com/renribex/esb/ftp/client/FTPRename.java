/*
 * Sends one fixed request to a socket server and prints the reply. main connects to the host and
 * port given by system properties. It writes a 4-byte big-endian length and then a GBK payload: a
 * 3-character code, two space-padded 100-character fields and a 6-character field. It then reads a
 * length-prefixed reply through readLenContent and prints it as UTF-8.
 */
package com.renribex.esb.ftp.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

public class FTPRename {

	public static void main(String[] args) {
		Socket soc = null;
		DataOutputStream dos = null;
		DataInputStream dis = null;
		try {
			soc = new Socket(System.getProperty("ftp.rename.ip", "127.0.0.1"), Integer.getInteger("ftp.rename.port", 5001));
			soc.setKeepAlive(false);
			// A read that waits more than 60 seconds throws SocketTimeoutException, which the
			// IOException handler below prints.
			soc.setSoTimeout(60000);
			dos = new DataOutputStream(soc.getOutputStream());
			byte[] data = ("204"+getEnoughStr("/base/test/File_1MB.zip",100)+
					getEnoughStr("2056PG1101",100)+"100018").getBytes("GBK");
			System.err.println("发送的请求为["+new String(data,"GBK")+"]");
			dos.writeInt(data.length);
			dos.write(data);
			dos.flush();
			dis = new DataInputStream(soc.getInputStream());
			int len = dis.readInt();
			// readLenContent returns null for a length over 100 KB, and that case is printed as an
			// empty reply.
			byte[] resp  = readLenContent(dis, len);
			System.err.println("响应数据为["+
					new String(resp==null?"".getBytes():resp,"UTF-8")+"]");
		} catch (IOException e) {
			System.err.println("获取响应数据异常"+e);
		}finally{
			try {
				if (dos != null)dos.close();
				if (dis != null)dis.close();
				if (soc != null)soc.close();
			} catch (IOException e) {
				System.err.println("IO关闭异常" + e);
			}
		}

	}

	/**
	 * Pads by characters, not GBK bytes, and never truncates, so "2056PG1101" (10 characters) gets
	 * 90 spaces while a string longer than len comes back unchanged.
	 */
	private static String getEnoughStr(String str, int len) {
		StringBuffer sbf = new StringBuffer("" + str);
		if (str.length() < len) {
			for (int i = 0; i < len - str.length(); i++)
				sbf.append(" ");
		}
		return sbf.toString();
	}

	private static byte[] readLenContent(InputStream is, int length)
			throws IOException {
		
		int maxSize = 1024*100;//100k
		if(length>maxSize)return null;
		
		int count = 0;
		int offset = 0;
		byte[] retData = new byte[length];
		// Loops because one read may return fewer bytes than asked; a length of 0 breaks on the
		// first pass, and if the stream ends early the rest of the array stays zero.
		while ((count = is.read(retData, offset, length - offset)) != -1) {
			offset += count;
			if (offset == length)
				break;
		}
		return retData;
	}
}
