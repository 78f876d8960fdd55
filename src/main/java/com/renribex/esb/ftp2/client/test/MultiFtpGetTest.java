/*
 * Command-line multi-node download driver that needs exactly five arguments; other counts print
 * usage and return. The usage text numbers arguments from 0 to match args. The system name, paths
 * and flag go to the MultiFtpGet constructor, and the transaction code is set separately before
 * doGetFile.
 */
package com.renribex.esb.ftp2.client.test;

import com.renribex.esb.ftp.common.error.FtpException;
import com.renribex.esb.ftp2.client.FtpClientConfig;
import com.renribex.esb.ftp2.client.MultiFtpGet;
import com.renribex.esb.ftp2.client.report.FtpGetReport;

import java.io.IOException;

/** 
 * 类型名称: 集中文件传输客户端  类型标识: 类库构件
 * 功能概要: 负责进行文件下载的Java单机客户端(多节点下载)
 * 
*/ 
public class MultiFtpGetTest {
	
	public static void main(String[] args) throws FtpException, IOException {
		if (args.length != 5) {
			System.out.println("请输入五个参数，以空格分隔。0-sysName(系统名称) 1-remoteFile(远程文件路径) 2-localeFile(本地文件路径) 3-tranCode(交易码) 4-scrtFlag(是否加密) ");
			return;
		}
		
		String sysName = args[0];
		String remoteFile = args[1];
		String localFile = args[2];
		String tranCode = args[3];
		int scrtFlag = Integer.valueOf(args[4]);
		
		FtpClientConfig config = FtpClientConfig.getInstance();
		MultiFtpGet ftpGet = new MultiFtpGet(sysName, remoteFile, localFile, scrtFlag, config);
		
		// The constructor takes no transaction code, so it has to be set here before doGetFile
		// runs.
		ftpGet.setTranCode(tranCode);
		boolean succ = ftpGet.doGetFile();
		System.out.println(succ ? "下载成功" : "下载失败");
		
		if(!succ){
			for (FtpGetReport report : ftpGet.getReportList()) {
				String msg = String.format("ip:Port:%s:%s,errCode:%s,errMsg:%s,nano:%s",report.getServerIp(), report.getPort(), report.getErrCode(), report.getErrMsg(), report.getNano());
				System.out.println(msg);
			}
		}
	}
}
