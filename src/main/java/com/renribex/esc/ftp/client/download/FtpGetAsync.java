/*
 * Runs a single file download on its own thread and reports back only through the FtpBack
 * callbacks, since run has no return value. The transfer code and method name are checked first.
 * The FtpParam timeout then selects the untimed or timed doGetFile call. Any IOException or
 * FtpException is handed to exceptionCaught rather than propagated out of the thread.
 */
package com.renribex.esc.ftp.client.download;

import com.renribex.esb.ftp.common.error.FtpException;
import com.renribex.esc.ftp.client.ftp.FtpBack;
import com.renribex.esc.ftp.client.ftp.FtpParam;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FtpGetAsync extends Thread{

    private FtpBack ftpBack;
    private FtpGet ftpGet;
    private String FtpMethods;
    private FtpParam ftpParam;
    private static final Logger log = LoggerFactory.getLogger(FtpGetAsync.class);
    public FtpGetAsync(FtpBack ftpBack, FtpGet ftpGet, String ftpMethods,FtpParam ftpParam){
        this.ftpBack=ftpBack;
        this.ftpGet=ftpGet;
        this.FtpMethods=ftpMethods;
        this.ftpParam=ftpParam;
    }

    @Override
    public void run(){
        log.debug("异步传输代码校验");
        // Codes shorter than seven characters are rejected with FTSE3015, and BooleanResult is not
        // called for this run.
        if (ftpGet.getTranCode().length()<7){

            log.error("异步传输代码{}不符合规范",ftpGet.getTranCode());
            ftpBack.exceptionCaught(new FtpException("FTSE3015", "异步传输代码不符合规范#"+ftpGet.getTranCode()));
        }
        else {
            // Stays false when the download throws or the method name is rejected, so those paths
            // report false after exceptionCaught.
            Boolean flag=false;
            if (FtpMethods.equals("doGetFile") || FtpMethods.equals("doPutFile")) {
                // A timeout of zero selects the untimed doGetFile; any other value, such as 30, is
                // passed through and logged as seconds.
                if (ftpParam.getTimeout()==0){
                    log.debug("开始异步文件下载");
                    try {
                        flag=ftpGet.doGetFile();
                    } catch (IOException e) {
                        ftpBack.exceptionCaught(e);
                    }catch (FtpException e) {
                        ftpBack.exceptionCaught(e);
                    }
                }else if(ftpParam.getTimeout()!=0){
                    log.debug("开始异步文件下载，配置超时时间为{}s",ftpParam.getTimeout());
                    try {
                        flag=ftpGet.doGetFile(ftpParam.getTimeout());
                    } catch (IOException e) {
                        ftpBack.exceptionCaught(e);
                    }catch (FtpException e) {
                        ftpBack.exceptionCaught(e);
                    }
                }
            }
            else {
                log.error("文件异步传输方法参数输入错误:{}",FtpMethods);
                ftpBack.exceptionCaught(new FtpException("FTSE0530", "文件传输方法参数错误#"+FtpMethods));
            }
            // Reached on every path past the code check, so a caller may receive exceptionCaught
            // followed by BooleanResult(false).
            ftpBack.BooleanResult(flag);

        }
    }
}
