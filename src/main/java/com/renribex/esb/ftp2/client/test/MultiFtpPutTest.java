/*
 * Command-line multi-node upload driver that needs exactly seven arguments, numbered from 0 in the
 * usage text. It builds a MultiFtpPut, applies the rename control string, runs doPutFile and
 * prints the returned path. A null path is treated as failure, and the per-node reports are then
 * printed.
 */
package com.renribex.esb.ftp2.client.test;

import com.renribex.esb.ftp2.client.FtpClientConfig;
import com.renribex.esb.ftp2.client.MultiFtpPut;
import com.renribex.esb.ftp2.client.report.FtpPutReport;

/** 
 * 类型名称: 集中文件传输客户端  类型标识: 类库构件
 * 功能概要: 负责进行文件上传的Java单机客户端(多节点上传)
 * 
*/ 
public class MultiFtpPutTest {
	
	public static void main(String[] args) throws Exception {
		if (args.length != 7) {
			System.out.println("请输入七个参数，以空格分隔。0-sysName(系统名称) 1-localeFile(本地文件路径) 2-remoteFile(远程文件路径) 3-rename(是否重命名) 4-tranCode(交易码) 5-targetSystem(目标系统) 6-scrtFlag(是否加密)");
			return;
		}
		
		String sysName = args[0];
		String localFile = args[1];
		String remoteFile = args[2];
		String isRename = args[3];
		String tranCode = args[4];
		String targetSystem = args[5];
		Integer scrtFlag = Integer.valueOf(args[6]);
		
		FtpClientConfig config = FtpClientConfig.getInstance();
		MultiFtpPut ftpPut = new MultiFtpPut(sysName, localFile, remoteFile, tranCode, targetSystem, scrtFlag.intValue(), config);
		
		// The rename argument is passed on as the raw string, with no parsing or check here.
		ftpPut.setFileRenameCtrl(isRename);
		String filePath = ftpPut.doPutFile();
		System.out.println(filePath);
		
		// Only a null path counts as failure, and only then are reports printed, in the same
		// format as the get driver.
		if(filePath==null){
			for (FtpPutReport report  : ftpPut.getReportList()) {
				String msg = String.format("ip:Port:%s:%s,errCode:%s,errMsg:%s,nano:%s",report.getServerIp(), report.getPort(), report.getErrCode(), report.getErrMsg(), report.getNano());
				System.out.println(msg);
			}
		}
	}
}
