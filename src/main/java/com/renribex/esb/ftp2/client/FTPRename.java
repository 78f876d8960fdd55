package com.renribex.esb.ftp2.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * 重命名
 */
public class FTPRename {
	public static void main(String[] args) {

		Socket soc = null;
		DataOutputStream dos = null;
		DataInputStream dis=null;
		try {
			soc = new Socket(System.getProperty("ftp.rename.ip", "127.0.0.1"), Integer.getInteger("ftp.rename.port", 5001));
			soc.setKeepAlive(false);
			soc.setSoTimeout(60000);
			dos = new DataOutputStream(soc.getOutputStream());
			// The body is "204", two fields padded to 100 characters each, then "100018". These
			// values are ASCII, so each field encodes to 100 GBK bytes, giving 3+100+100+6=209
			// bytes.
			byte[] data = new StringBuilder("204")
					.append(FTPRename.getEnoughStr("/base/test/File_1MB.zip", 100))
					.append(FTPRename.getEnoughStr("2056PG1101", 100))
					.append("100018")
					.toString().getBytes("GBK");
			System.err.println(new StringBuilder("发送的请求为[").append(new String(data, "GBK")).append("]").toString());
			dos.writeInt(data.length);
			dos.write(data);
			dos.flush();
			dis = new DataInputStream(soc.getInputStream());
			int len = dis.readInt();
			byte[] resp = FTPRename.readLenContent(dis, len);
			// A null from readLenContent (reply longer than 100 KB) prints as an empty reply.
			System.err.println(new StringBuilder("响应数据为[").append( new String(resp==null ? "".getBytes() : resp, "UTF-8")).append("]").toString());
		} catch (IOException e) {
			System.err.println(new StringBuilder("获取响应数据异常").append(e).toString());
		} finally {
			try {
				if (dos != null) {
					dos.close();
				}
				if (dis != null) {
					dis.close();
				}
				if (soc != null) {
					soc.close();
				}
			} catch (IOException e) {
				System.err.println(new StringBuilder("IO关闭异常").append(e).toString());
			}
		}
	}

	/**
	 * 按照固定字符长度补空格
	 * @param str
	 * @param len
	 * @return
	 */
	private static String getEnoughStr(String str, int len) {
		StringBuffer sbf = new StringBuffer(str);
		// Longer strings come back unchanged, not truncated; "2056PG1101" (10 chars) gets 90
		// spaces.
		if (str.length() < len) {
			for (int i = 0; i < len-str.length(); i++) {
				sbf.append(" ");
			}
		}
		return sbf.toString();
	}

	/**
	 * 读取指定长度的内容,长度最大为100K
	 * @param in
	 * @param length
	 * @return
	 * @throws IOException
	 */
	private static byte[] readLenContent(InputStream in, int length) throws IOException {
		// Lengths above 102400 return null without reading the body.
		if (length > 1024*100) {
			return null;
		}
		int count = 0, offset=0;
		byte[] retData = new byte[length];
		// read may return fewer bytes than asked, so offset advances until length is reached. A
		// stream that ends first throws EOFException, and length 0 yields an empty array.
		while ((count = in.read(retData, offset, length-offset)) != -1) {
			offset += count;
			if (offset == length) {
				break;
			}
		}
		if (offset < length) {
			throw new EOFException();
		}
		return retData;
	}
}
