/*
 * Runs an in-memory stream upload on its own thread and delivers the result to an FtpBack
 * callback. run requires a transfer code of at least 7 characters and accepts only the method name
 * "doPutFile". That call refreshes the node list and fills a fresh report. The returned path goes
 * to StringResult. A short code, an unknown method name, or an FtpException or IOException goes to
 * exceptionCaught instead.
 */
package com.renribex.esc.ftp.client.upload;

import com.renribex.esb.ftp.common.error.FtpException;
import com.renribex.esc.ftp.client.ftp.FtpBack;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件流异步上传 根据方法参数实现
 * 
 */
public class FtpPutStreamAsync extends Thread {
	private FtpBack ftpBack; // 返回对象
	private FtpPutStream ftpPutStream; // 文件流传输对象
    private String FtpMethods; // 传输方法
	private static final Logger log = LoggerFactory.getLogger(FtpPutStreamAsync.class);

	public FtpPutStreamAsync(FtpBack ftpBack, FtpPutStream ftpPutStream, String ftpMethods) {
		this.ftpBack = ftpBack;
		this.ftpPutStream = ftpPutStream;
	    this.FtpMethods = ftpMethods;
	}
	public void run() {
		String filePath = "";
		log.debug("异步传输代码校验");
		// Codes shorter than 7 characters fail with FTSE3015 and no connection is attempted.
		if (ftpPutStream.getTranCode().length()<7) {
			log.error("异步传输代码{}不符合规范", ftpPutStream.getTranCode());
			ftpBack.exceptionCaught(new FtpException("FTSE3015", "异步传输代码不符合规范#" + ftpPutStream.getTranCode()));
		}
		else {
		    if (FtpMethods.equals("doPutFile")) {
		        log.debug("开始异步文件流上传");
                try {
                    filePath = ftpPutStream.doPutFile();
                } catch (FtpException e) {
                    ftpBack.exceptionCaught(e);
                    // Returning keeps the success callback from firing after an error has been
                    // reported.
                    return;
                } catch (IOException e) {
                    ftpBack.exceptionCaught(e);
                    return;
                }
            } else {
                log.error("文件异步传输方法参数输入错误:{}", FtpMethods);
                ftpBack.exceptionCaught(new FtpException("FTSE0530",  "文件传输方法参数错误#" + FtpMethods));
                return;
            }
            // 返回结果
            ftpBack.StringResult(filePath);
        }
    }
}
