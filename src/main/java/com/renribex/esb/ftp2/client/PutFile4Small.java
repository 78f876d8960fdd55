/*
 * Sends a small file as one message. It reads one piece of up to maxFileSize from the start of the
 * EsbFile into the FileMsgBean. It then looks up a server address once over a separate connection,
 * connects to that address, writes the header and content, and reads the reply header. From the
 * reply it fills the report with the nano, the authorization flag and, on success, the remote file
 * name, which it returns. Callers must call close afterwards to release the connection and the
 * file.
 */
package com.renribex.esb.ftp2.client;

import com.renribex.esb.ftp.common.error.FtpErrCode;
import com.renribex.esb.ftp.common.error.FtpException;
import com.renribex.esb.ftp.common.helper.CapabilityDebugHelper;
import com.renribex.esb.ftp.common.msg.FileMsgBean;
import com.renribex.esb.ftp.common.socket.FtpConnector;
import com.renribex.esb.ftp.utils.BooleanTool;
import com.renribex.esb.ftp2.client.file.EsbFile;
import com.renribex.esb.ftp2.client.report.FtpPutReport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PutFile4Small {
    private static final Logger log= LoggerFactory.getLogger(PutFile4Small.class);

    /**
     * Static, so setMaxFileSize changes the piece size for every later upload in the process. The
     * default is 38400 - 2280 = 36120.
     */
    private static int maxFileSize=38400-2280;

    private FileMsgBean bean;
    private EsbFile esbFile;

    private FtpClientConfig config;
    private FtpConnector conn;
    private String ServerAddr;

    public PutFile4Small(FileMsgBean bean, EsbFile esbFile, FtpClientConfig config) {
        this.bean = bean;
        this.esbFile = esbFile;
        this.config = config;
    }

    public static int getMaxFileSize() {
        return maxFileSize;
    }

    public static void setMaxFileSize(int maxFileSize) {
        PutFile4Small.maxFileSize = maxFileSize;
    }

    public String doPutFile(FtpPutReport report)throws FtpException {
        // Sets the piece size to the maximum, the offset to 0 and the index to 1, so the whole
        // message comes from the start of the file in one piece.
        bean.setPieceNum(maxFileSize);
        bean.setScrtFlag(false);
        bean.setOffset(0L);
        bean.setFileIndex(1);
        // The read must happen before getAddr, because the close in getAddr's finally also closes
        // esbFile. By then the content is already in the bean.
        esbFile.openForRead(bean.getOffset());
        esbFile.read(bean);

        bean.setFileMsgFlag("301");
        // The address is cached on the instance, so only the first doPutFile performs the lookup.
        if(ServerAddr==null){
            getAddr();
        }
        CapabilityDebugHelper.markCurrTime("connToBegin");
        connectToTargetNode();
        CapabilityDebugHelper.markCurrTime("connToEnd");
        // Connected is set as soon as the connector returns, so a later write or read failure
        // still counts as connected for MultiFtpPut's retry checks.
        report.setSussConnect(true);
        conn.setTcpNoDelay(true);
        conn.writeHeadAndContent(bean);
        CapabilityDebugHelper.markCurrTime("writeHeadAndContentEnd");

        conn.readHead(bean);
        CapabilityDebugHelper.markCurrTime("readHeadEnd");

        report.setNano(bean.getNano());
        // The ack is written before authorization is checked, so it is sent even when checkAuth
        // throws.
        conn.writeAck();

        report.setAuth(BooleanTool.toBoolean(bean.isAuthFlag()));
        checkAuth();
        log.debug("nano:{}#文件上传结束",bean.getNano());
        // A reply with no file name is treated as failure and raises the server's error code.
        if(bean.getFileName()==null){
            throw new FtpException(bean.getErrCode(),bean.getNano(),bean.getFileMsgFlag());
        }
        report.setSussPutFile(true);
        return bean.getFileName();
    }
    private void getAddr()throws FtpException {
        try{
            conn=config.getConnector();

            FileMsgBean bean=new FileMsgBean();
            bean.setFileMsgFlag("001");
            conn.writeHead(bean);
            conn.readHead(bean);
            ServerAddr=bean.getServerAddr();
            // A reply without an address raises an FtpException carrying the returned message
            // flag.
            if(ServerAddr==null){
                throw new FtpException(bean.getFileMsgFlag());
            }
        }catch(Exception e){
            if(log.isErrorEnabled())
                log.error("获取传输地址异常!",e);
            // FtpException passes through unchanged. Any other failure is replaced by
            // SocketConnectError.
            if(e instanceof FtpException)
                throw (FtpException)e;
            else
                throw new FtpException(FtpErrCode.SocketConnectError);

        }finally {
            close();
        }

    }

    /**
     * Close failures are logged at info level and not thrown, so closing the connection does not
     * stop the file from being closed.
     */
    public void close() {
        if(conn!=null){
            try {
                conn.close();
            } catch (FtpException e) {
                log.info("nano:{}#连接关闭异常",bean.getNano(),e);
            }
        }
        if(esbFile!=null){
            try {
                esbFile.close();
            } catch (FtpException e) {
                log.info("nano:{}#文件关闭异常",bean.getNano(),e);
            }
        }
    }

    private void connectToTargetNode()throws FtpException {
        conn=config.getConnector(ServerAddr);
    }

    private void checkAuth() throws FtpException {
        if(BooleanTool.toBoolean(bean.isAuthFlag())){
            log.debug("nano:{}#用户认证成功!",bean.getNano());
            return;
        }

        log.error("nano:{}#用户认证失败!{},errCode:{}",bean.getNano(),bean.getFileRetMsg(),bean.getErrCode());
        String errCode=bean.getErrCode();
        // When the server gives no code, the failure is reported as AuthUserFailed.
        if(errCode==null)
            errCode= FtpErrCode.AuthUserFailed;
        throw new FtpException(errCode,bean.getNano(),bean.getFileRetMsg());
    }
}
