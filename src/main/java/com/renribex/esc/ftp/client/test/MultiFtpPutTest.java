/*
 * Command-line driver that uploads one local file with MultiFtpPut, using the shared
 * FtpClientConfig instance, then prints the returned value and the elapsed time; a null return is
 * treated as failure and the per-server reports are listed.
 */
package com.renribex.esc.ftp.client.test;

import com.renribex.esb.ftp.utils.BooleanTool;
import com.renribex.esc.ftp.client.FtpClientConfig;
import com.renribex.esc.ftp.client.MultiFtpPut;
import com.renribex.esc.ftp.client.report.FtpPutReport;

public class MultiFtpPutTest {
	public static void main(String[] args) throws Exception {
		if (args.length != 8) {
			System.out.println(
					"请输入八个参数，以空格分隔。0-sysName(系统名称) 1-localeFile(本地文件路径) 2-remoteFile(远程文件路径) 3-tranCode(交易码) 4-targetSystem(目标系统) 5-scrtFlag(是否加密) 6-compress(是否压缩) 7-rename(是否重命名) ");
			return;
		}
		
		String sysName = args[0];
		String localFile = args[1];
		String remoteFile = args[2];
		String tranCode = args[3];
		String targetSystem = args[4];
		// All three flags are parsed through BooleanTool rather than the "1"-or-BooleanUtils rule
		// used by the download test.
		boolean scrtFlag = BooleanTool.toBoolean(args[5]);
		boolean isCompress = BooleanTool.toBoolean(args[6]);
		boolean isRename = BooleanTool.toBoolean(args[7]);
		
		FtpClientConfig config = FtpClientConfig.getInstance();
		MultiFtpPut ftpPut = new MultiFtpPut(sysName, localFile, remoteFile, tranCode, scrtFlag, targetSystem, null, config);
		ftpPut.setFileRename(isRename);
		ftpPut.compress(isCompress);

		// Wall-clock milliseconds are taken only around doPutFile, so building the MultiFtpPut
		// object is not counted.
		long starttime = System.currentTimeMillis();

		String result = ftpPut.doPutFile();
		System.out.println(result);
		long endTime = System.currentTimeMillis();
		System.out.println("传输用时:" + (endTime - starttime));

		// The result has already been printed, so a failed upload shows null before the report
		// lines.
		if (result == null) {
			for (FtpPutReport report : ftpPut.getReportList()) {
				String msg = String.format("ip:Port:%s:%s,errCode:%s,errMsg:%s,nano:%s", report.getServerIp(),
						report.getPort(), report.getErrCode(), report.getErrMsg(), report.getNano());
				System.out.println(msg);
			}
		}
	}
}
