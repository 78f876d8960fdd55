/*
 * Command-line driver that downloads one remote file with MultiFtpGet using the shared
 * FtpClientConfig instance and prints whether it worked, listing each report's server, error and
 * timing when it did not.
 */
package com.renribex.esc.ftp.client.test;

import com.renribex.esb.ftp.common.error.FtpException;
import com.renribex.esc.ftp.client.FtpClientConfig;
import com.renribex.esc.ftp.client.MultiFtpGet;
import com.renribex.esc.ftp.client.report.FtpGetReport;

import java.io.IOException;

import org.apache.commons.lang3.BooleanUtils;

public class MultiFtpGetTest {
	public static void main(String[] args) throws FtpException, IOException {
		// Exactly six arguments are required; any other count prints the usage text and exits
		// without touching the network.
		if (args.length != 6) {
			System.out.println(
					"请输入六个参数，以空格分隔。0-sysName(系统名称) 1-remoteFile(远程文件路径) 2-localeFile(本地文件路径) 3-tranCode(交易码) 4-scrtFlag(是否加密) 5-compress(是否压缩)");
			return;
		}

		String sysName = args[0];
		String remoteFile = args[1];
		String localFile = args[2];
		String tranCode = args[3];
		// Accepts "1" as well as the words BooleanUtils.toBoolean treats as true, such as true,
		// yes or on in any case; anything else, including "0", gives false.
		boolean scrtFlag = "1".equals(args[4]) || BooleanUtils.toBoolean(args[4]);
		boolean isCompress = "1".equals(args[5]) || BooleanUtils.toBoolean(args[5]);

		FtpClientConfig config = FtpClientConfig.getInstance();
		MultiFtpGet ftpGet = new MultiFtpGet(sysName, remoteFile, localFile, scrtFlag, config);
		
		// Transaction code and compression are set before doGetFile so the transfer uses them.
		ftpGet.setTranCode(tranCode);
		ftpGet.compress(isCompress);
		boolean succ = ftpGet.doGetFile();

		System.out.println(succ ? "下载成功" : "下载失败");
		if (!succ) {
			for (FtpGetReport report : ftpGet.getReportList()) {
				String msg = String.format("ip:Port:%s:%s,errCode:%s,errMsg:%s,nano:%s", report.getServerIp(),
						report.getPort(), report.getErrCode(), report.getErrMsg(), report.getNano());
				System.out.println(msg);
			}
		}

	}
}
