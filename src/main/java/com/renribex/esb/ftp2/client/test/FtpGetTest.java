/*
 * Command-line download driver that needs exactly four arguments. It builds an FtpGet from the
 * shared config and calls doGetFile before close.
 */
package com.renribex.esb.ftp2.client.test;

import com.renribex.esb.ftp2.client.FtpClientConfig;
import com.renribex.esb.ftp2.client.FtpGet;

/** 
 * 类型名称: 集中文件传输客户端  类型标识: 类库构件
 * 功能概要: 负责进行文件下载的Java单机客户端
 * 
*/ 
public class FtpGetTest {
	
	public static void main(String[] args) throws Exception {
		if (args.length != 4) {
			System.out.println("请输入四个参数，以空格分隔。 1-remoteFile(远程文件路径) 2-localeFile(本地文件路径)  3-tranCode(交易码) 4-标识(0,不加密 1，加密)");
			return;
		}
		
		String remoteFile = args[0];
		String localFile = args[1];
		String tranCode = args[2];
		// A non-numeric fourth argument makes parseInt throw before any config is loaded.
		int scrtFlag = Integer.parseInt(args[3]);
		FtpClientConfig config = FtpClientConfig.getInstance();
		
		FtpGet ftpGet = new FtpGet(remoteFile, localFile, tranCode, scrtFlag, config);
		ftpGet.doGetFile();
		ftpGet.close();
	}
}
