/*
 * Runs a directory download on its own thread and reports through FtpBack callbacks. The transfer
 * code is checked first, and only the method name doGetDirNew starts a download. Failures go to
 * exceptionCaught alone.
 */
package com.renribex.esc.ftp.client.download;

import com.renribex.esb.ftp.common.error.FtpException;
import com.renribex.esc.ftp.client.ftp.FtpBack;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FtpGetDirAsync extends Thread{

    private static final Logger log = LoggerFactory.getLogger(FtpGetDirAsync.class);
    private FtpBack ftpBack;
    private FtpGetDir ftpGetDir;
    private String ftpMethods;

    public FtpGetDirAsync(FtpBack ftpBack, FtpGetDir ftpGetDir, String ftpMethods) {
        this.ftpBack=ftpBack;
        this.ftpGetDir=ftpGetDir;
        this.ftpMethods=ftpMethods;
    }

    @Override
    public void run(){
        log.debug("异步传输代码校验");
        // Codes under seven characters fail with FTSE3015 before any download starts.
        if (ftpGetDir.getTranCode().length()<7){
            log.error("异步传输代码{}不符合规范",ftpGetDir.getTranCode());
            ftpBack.exceptionCaught(new FtpException("FTSE3015", "异步传输代码不符合规范"+ftpGetDir.getTranCode()));
        }else {
            String filePath="";
            if (ftpMethods.equals("doGetDirNew")) {
                log.debug("开始异步文件夹下载方法");
                try {
                    // StringResult is called only when doGetDirNew returns normally. After an
                    // IOException, or after an unknown method name, the caller gets
                    // exceptionCaught and no string result.
                    filePath=ftpGetDir.doGetDirNew();
                    ftpBack.StringResult(filePath);
                } catch (IOException e) {
                    ftpBack.exceptionCaught(e);
                }
            }
            else {
                log.error("文件异步传输方法参数输入错误:{}",ftpMethods);
                ftpBack.exceptionCaught(new FtpException("FTSE0530", "文件传输方法参数错误#"+ftpMethods));
            }

        }
    }
}
