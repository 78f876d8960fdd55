/*
 * Sends one broadcast request over an FtpConnector. The constructor fills a FileMsgBean with
 * source and target file names, the broadcast id, credentials from the config, a message flag and
 * the transfer mode. doRequest then writes that header and reads the reply into the same bean. It
 * returns the file name the reply leaves there. A connector is fetched per request and closed in
 * finally.
 */
package com.renribex.esc.ftp.client;

import com.renribex.esb.ftp.common.error.FtpException;
import com.renribex.esb.ftp.common.msg.FileMsgBean;
import com.renribex.esb.ftp.common.socket.FtpConnector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FtpBroadcastbyNode {
  private static final Logger log = LoggerFactory.getLogger(FtpBroadcastbyNode.class);
  private FtpConnector conn;
  private FileMsgBean bean;
  private FtpClientConfig config;

  /**
   * 广播构造器
   * @param cliFile 广播源文件
   * @param rmtFile 广播目标文件
   * @param broadcastIdentifier 广播标识符
   * @param transMode 传输模式
   */
  public FtpBroadcastbyNode(String cliFile, String rmtFile, String broadcastIdentifier, int transMode, FtpClientConfig config) throws FtpException{
    this.config = config;
    bean = new FileMsgBean();
    bean.setCastId(broadcastIdentifier);
    bean.setClientFileName(cliFile);
    bean.setFileName(rmtFile);
    bean.setUid(config.getUid());
    bean.setPasswd(config.getPasswdMd5());
    bean.setFileMsgFlag("501");
    bean.setOpFlag(transMode);

  }

  private String doRequest() throws FtpException{
    String fileName = null;
    try{
      log.debug("开始广播请求");
      conn = this.config.getConnector();
      conn.writeHead(bean);
      conn.readHead(bean);
      log.debug("nano:{}#广播完毕", bean.getNano());
      // Any error code other than 000000 is thrown as that code; other exceptions become FTSE0002,
      // while an FtpException passes through unchanged.
      if(!"000000".equals(bean.getErrCode()))throw new FtpException(bean.getErrCode());
      fileName = bean.getFileName();

    }catch(Exception e){
      if(e instanceof FtpException)throw (FtpException)e;
      throw new FtpException("FTSE0002");
    }finally{
      // Runs on success and failure alike; close logs its own failure instead of throwing, so it
      // does not replace the request's exception.
      close();
    }
    return fileName;
  }

  public void close(){
    if(conn != null){
      try{
        conn.close();
      }catch(FtpException e){
        log.info("nano:{}#连接关闭异常", bean.getNano(), e);
      }
    }
  }

  public static void main(String[] args) {
    String result = null;
    try{
      result = new FtpBroadcastbyNode("/Volumes/Work/ESB/FTP/ftptranasynctest/01all.log", "tttt", "b001", 0, FtpClientConfig.getInstance()).doRequest();
    }catch(FtpException e){
      e.printStackTrace();
    }

    System.out.println(result);
  }
}
