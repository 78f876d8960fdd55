/*
 * Runs a directory upload on its own thread and delivers the outcome to an FtpBack callback
 * instead of throwing. run first requires a transfer code of at least 7 characters. It then
 * accepts only the method name "doPutFileDir" and calls FtpPutDir.doPutFileDir. The resulting path
 * goes to StringResult. A short code, an unknown method name, or an IOException or FtpException
 * from the upload goes to exceptionCaught instead.
 */
package com.renribex.esc.ftp.client.upload;

import com.renribex.esb.ftp.common.error.FtpException;
import com.renribex.esc.ftp.client.ftp.FtpBack;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 异步执行目录上传
 *
 */
public class FtpPutDirAsync extends Thread {
    private FtpBack ftpBack; // 返回对象
    private FtpPutDir ftpPutDir; // 目录传输对象
    private String FtpMethods; // 传输方法
    private static final Logger log = LoggerFactory.getLogger(FtpPutDirAsync.class);

    public FtpPutDirAsync(FtpBack ftpBack, FtpPutDir ftpPutDir, String ftpMethods) throws FtpException {
        this.ftpBack = ftpBack;
        this.ftpPutDir = ftpPutDir;
        this.FtpMethods = ftpMethods;
    }

    public void run() {
        log.debug("异步传输代码校验");
        // Codes shorter than 7 characters are rejected with FTSE3015 before any upload starts.
        if (ftpPutDir.getTranCode().length() < 7) {
            log.error("异步传输代码{}不符合规范", ftpPutDir.getTranCode());
            ftpBack.exceptionCaught(new FtpException("FTSE3015", "异步传输代码不符合规范#" + ftpPutDir.getTranCode()));
        } else {
            String filePath = "";
            if (FtpMethods.equals("doPutFileDir")) {
                log.debug("开始异步文件夹上传");
                try {
                    filePath = ftpPutDir.doPutFileDir();
                } catch (IOException e) {
                    ftpBack.exceptionCaught(e);
                    // Returning here keeps StringResult from also firing after a failure.
                    return;
                } catch (FtpException e) {
                    ftpBack.exceptionCaught(e);
                    return;
                }
            } else {
                log.error("文件异步传输方法参数输入错误:{}", FtpMethods);
                ftpBack.exceptionCaught(new FtpException("FTSE0530", "文件传输方法参数错误#" + FtpMethods));
                return;
            }
            // 返回结果
            ftpBack.StringResult(filePath);
        }
    }
}
