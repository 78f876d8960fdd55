/*
 * Runs one FtpGetStream download on a worker thread and reports the outcome through FtpBack. A
 * transaction code shorter than 7 characters, or a method name other than "getFileBytes", is
 * reported as an FtpException. Otherwise the downloaded bytes go to ByteResult, and any
 * IOException or FtpException goes to exceptionCaught.
 */
package com.renribex.esc.ftp.client.download;

import com.renribex.esb.ftp.common.error.FtpException;
import com.renribex.esc.ftp.client.ftp.FtpBack;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FtpGetStreamAsync extends  Thread{
    private static final Logger log = LoggerFactory.getLogger(FtpGetStreamAsync.class);

    private FtpBack ftpBack ;
    private FtpGetStream ftpGetStream;
    private String FtpMethods;//存放异步传输方法参数
    public FtpGetStreamAsync(FtpBack ftpBack,FtpGetStream ftpGetStream,String ftpMethods){
        this.ftpBack=ftpBack;//接口
        this.ftpGetStream=ftpGetStream;
        this.FtpMethods=ftpMethods;
    }
     @Override
     public  void  run(){
         log.debug("异步传输代码校验");
          //交易代码校验
         if(ftpGetStream.getTranCode().length()<7){
            log.error("异步传输代码{}不符合规范",ftpGetStream.getTranCode());
            ftpBack.exceptionCaught(new FtpException("FTSE3015","异步传输代码不符合规范"+ftpGetStream.getTranCode()));
         }
         else{
             if(FtpMethods.equals("getFileBytes")){
                 log.debug("开始异步文件流下载");
                 try {
                     ftpGetStream.doGetFile();
                     // Called whenever doGetFile returns, even with false, so the bytes may be
                     // null.
                     ftpBack.ByteResult(ftpGetStream.getFileBytes());
                 } catch (IOException e) {
                     ftpBack.exceptionCaught(e);
                 } catch (FtpException e) {
                     ftpBack.exceptionCaught(e);
                 }

             }
             else{
                log.error("文件异步传输方法参数输入错误:{}",FtpMethods);
                ftpBack.exceptionCaught(new FtpException("FTSE0530","文件传输方法参数错误#"+FtpMethods));
             }
         }
     }




}
