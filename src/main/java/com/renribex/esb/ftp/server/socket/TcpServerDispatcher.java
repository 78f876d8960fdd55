/*
 * Serves one client connection by reading a message head for each file piece and dispatching on
 * its message flag. The flags cover login or key sync, download, upload, delete, rename, and F5
 * probe, restore or isolate, and each handler writes a reply head, plus content for downloads. run
 * loops up to the configured maximum piece count and keeps one FileMsgBean and one EsbFile across
 * iterations, so a multi-piece transfer keeps the same file until its last piece. A command's
 * FtpException becomes an error reply, while one from reading a head ends the loop, and the
 * connection and file are then closed.
 */
package com.renribex.esb.ftp.server.socket;

import com.renribex.esb.ftp.server.cmd.DoAuth;
import com.renribex.esb.ftp.server.cmd.DoMngDel;
import com.renribex.esb.ftp.server.cmd.DoReName;
import com.renribex.esb.ftp.server.cmd.DoReceive;
import com.renribex.esb.ftp.server.cmd.DoSend;
import com.renribex.esb.ftp.server.config.FtpConfig;
import com.renribex.esb.ftp.server.error.FtpErrCode;
import com.renribex.esb.ftp.server.error.FtpException;
import com.renribex.esb.ftp.server.f5.F5DetecteMonitor;
import com.renribex.esb.ftp.server.f5.F5Status;
import com.renribex.esb.ftp.server.file.EsbFile;
import com.renribex.esb.ftp.server.file.EsbFileManage;
import com.renribex.esb.ftp.server.msg.FileMsgBean;
import com.renribex.esb.ftp.server.system.IProtocol;
import com.renribex.esb.ftp.server.system.ProtocolFactory;
import com.renribex.esb.ftp.server.system.SystemInfo;
import com.renribex.esb.ftp.server.system.SystemManage;

import java.io.EOFException;
import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * One instance handles a single FtpConnector and is run on its own thread; its fields are not
 * shared between connections.
 */
public class TcpServerDispatcher implements Runnable{
	
    private static Log log = LogFactory.getLog(TcpServerDispatcher.class);
    private static final String SUCCESS = "SUCCESSED";
    private static final String FAIL = "FAILED";
    /**
     * The connection that heads and content are read from and written to; it is closed when run
     * ends.
     */
    private FtpConnector conn = null;
    private FileMsgBean bean = null;
    /**
     * The open file is kept between pieces, so later pieces reuse the file opened by the first
     * one. It is set to null when a login or key sync arrives, or when run ends.
     */
    private EsbFile file = null;
    
    public TcpServerDispatcher(FtpConnector conn){
        this.conn = conn;
    }

    public void run() {
        if (log.isInfoEnabled())
            log.info("文件传输开始");
        try {
            // One bean serves the whole connection. The client IP is set once here, and doDispatch
            // compares it with the remote server IP to recognise requests coming from that server.
            bean = new FileMsgBean();
            bean.setClientIp(conn.getSocket().getInetAddress().getHostAddress());
            int maxFilePiece = FtpConfig.getInstance().getMaxFilePiece();
            // At most maxFilePiece heads are read. If that value is zero or negative, no head is
            // read and the connection is closed at once.
            for(int i=0; i<maxFilePiece; i++){
                conn.readHead(bean); //读取文件分片的报文
                try{
                    doDispatch(); //将消息分发到命令处理类中
                }catch(FtpException ex){
                    // Code messages have the form "code-text". EFS0012 is what a delete of a
                    // missing file throws, and it is logged only at debug level because it is an
                    // expected outcome.
                    if(FtpErrCode.getCodeMsg(ex.getCode()).startsWith("EFS0012")){
                        if(log.isDebugEnabled()){
                            log.debug(FtpErrCode.getCodeMsg(ex.getCode()),ex);
                        }
                    }else if(log.isErrorEnabled()){
                        log.error(FtpErrCode.getCodeMsg(ex.getCode()),ex);
                    }
                    // This must be read before setFileMsgFlag overwrites the request flag with the
                    // error code. Rename (204) and probe (205) error replies use the same
                    // writeHead form as their success replies.
                    boolean isrename = "204".equals(bean.getFileMsgFlag()) ||
                    "205".equals(bean.getFileMsgFlag());
                    bean.setFileMsgFlag(ex.getCode());
                    // 去掉错误信息前的"错误码-"前缀
                    bean.setFileRetMsg(FtpErrCode.getCodeMsg(ex.getCode()).replace(ex.getCode()+"-", ""));
                    conn.writeHead(bean,isrename);
                }
                // This check also runs after an error reply, so a failing last piece still ends
                // the loop.
                if(bean.isLastPiece()){ //判断是否是最后一个分片
                    if (log.isInfoEnabled()){
                        log.info("处理到最后一个分片，结束处理");
                    }
                    break;
                }
            }
        } catch (FtpException e) {
            // An EOFException cause is treated as the client ending the stream, not as a failure.
            if(e.getCause() instanceof EOFException){
                if (log.isInfoEnabled()){
                    log.info("finish!");
                }
            }else if (log.isErrorEnabled())
                log.error("处理异常", e);
        }finally{
            try {
                if(conn !=null){
                    conn.close();
                }
                if(file!=null){
                    file.close();
                    file = null;
                }
            } catch (FtpException e) {
                if (log.isErrorEnabled())
                    log.error(e.getMessage(), e);
            }
        }
        if (log.isInfoEnabled())
            log.info("文件传输结束");
    }
	

    /**
    * 根据报文的类型分发消息到相应的命令处理类中
    * @throws FtpException
    */
    public void doDispatch() throws FtpException{
        // True when the client IP equals the configured remote server IP. Download and delete
        // handling depends on this flag.
        boolean isRemoteReq = FtpConfig.getInstance().getRemoteServIP().equals(bean.getClientIp());
        String msgFlag = bean.getFileMsgFlag();

        if("101".equals(msgFlag) || "102".equals(msgFlag)){ //用户登录、密钥同步
            // A new login drops any file left open from an earlier transfer on this connection.
            if(file != null){
                file.close();
                file = null;
            }
            if (log.isInfoEnabled())
                log.info("用户登录和密钥同步：" + bean.getUid());
            DoAuth auth = new DoAuth();
            auth.doCommand(bean, null);
            // The reply tells the client the configured piece size to use for the following
            // pieces.
            bean.setPieceNum(FtpConfig.getInstance().getPieceNum());
            conn.writeHead(bean);
            
        }else if("202".equals(msgFlag)){ //下载
            // A fetch from the target system is tried only when no file is open yet or the local
            // copy is empty. After that fetch, the freshly downloaded local file is opened.
            if(file == null || file.getSize() <=0){ //文件未打开或为空时，先尝试从远程目标系统下载
                SystemInfo systemInfo = SystemManage.getInstance().getSystemInfo(bean.getTarSysName());
                if (log.isInfoEnabled())
                    log.info("是否从远程目标系统下载文件：" + ( systemInfo !=null ));
                if(systemInfo != null ){ //从远程系统下载文件
                    String fileName = bean.getFileName();
                    if(fileName != null){
                        String localFileName = EsbFileManage.getInstance().getFileAbsolutePath(fileName);
                        String remoteFileName = bean.getTarFileName();
                        IProtocol protocol = ProtocolFactory.getProtocol(systemInfo, localFileName, remoteFileName);
                        if (log.isInfoEnabled())
                            log.info("从" + bean.getTarSysName() + "系统下载文件：" + remoteFileName);
                        protocol.download(); //下载远程系统中的文件
                        file = new EsbFile(bean.getFileName(), 1); //创建本地文件
                    }
                }
            }
            //首次请求时打开本地文件
            if(file == null){
                if (log.isInfoEnabled())
                    log.info("下载文件：" + bean.getFileName());
                if(FtpConfig.getInstance().isNas()){
                    if(log.isDebugEnabled()){
                        log.debug("文件服务器使用的是共享存储，所以去掉文件名称[" + bean.getFileName() + "]中的远程服务器后缀");
                    }
                    String reqFileName = bean.getFileName();
                    //去掉文件名中的"@远程服务名"后缀
                    if(reqFileName.endsWith("@"+FtpConfig.getInstance().getRemoteServName())){
                        bean.setFileName(reqFileName.substring(0,reqFileName.lastIndexOf("@")));
                    }
                }
                file = new EsbFile(bean.getFileName(), 1);
                //nas未挂接并且文件不存在并且不是远程服务器的请求
                if(!FtpConfig.getInstance().isNas() && !isRemoteReq && file.getSize() <=0){
                    if (log.isInfoEnabled())
                        log.info("本地文件" + bean.getFileName() + "不存在，从远程服务器下载");
                    file = new EsbFile(bean.getFileName()+"@"+FtpConfig.getInstance().getRemoteServName(), 1);
                }
            }
            // The file is reopened at offset 0 for every piece; DoSend then fills the bean from
            // it. The head is written before the content.
            file.openForRead(0);
            DoSend send = new DoSend();
            send.doCommand(bean, file);
            conn.writeHead(bean,false);
            conn.writeCont(bean);
            
        }else if("201".equals(msgFlag)){ //上传
            // Only the first upload piece creates the file, opens it for writing and copies the
            // properties from the bean.
            if(file == null){ //首分片，开始接收
                if (log.isInfoEnabled())
                    log.info("上传文件：" + bean.getFileName());
                file = new EsbFile(bean.getFileName(), 1);
                file.openForWrite();
                file.setFileProperties(bean);
            }
            // The piece body is read from the connection before DoReceive writes it into the file.
            conn.readCont(bean);
            DoReceive rece = new DoReceive();
            rece.doCommand(bean, file);
            if(bean.isLastPiece()){ //最后一个分片接收完毕
                // On the last piece the file is completed and checked against the MD5 sent by the
                // client.
                file.finish(bean.getMd5());
            }
            conn.writeHead(bean,false);
            SystemInfo systemInfo = SystemManage.getInstance().getSystemInfo(bean.getTarSysName());
            String fileName = bean.getFileName();
            String localFileName = EsbFileManage.getInstance().getFileAbsolutePath(fileName);
            File f = new File(localFileName);
            // The upload is forwarded to the target system only after the last piece, and only if
            // the local file now exists. This happens after the reply head has already been
            // written.
            if (bean.isLastPiece() && f.exists()) { //最后一个分片收完后才上传
                if (log.isInfoEnabled())
                    log.info("是否上传文件到远程目标系统：" + (systemInfo != null));
                if(systemInfo != null && fileName !=null){ //上传文件到远程目标系统
                    String remoteFileName = bean.getTarFileName();
                    IProtocol protocol = ProtocolFactory.getProtocol(systemInfo, localFileName, remoteFileName);
                    if (log.isInfoEnabled())
                        log.info("上传文件到" + bean.getTarSysName() + "系统：" + remoteFileName);
                    protocol.upload();
                }
            }
            
        }else if("203".equals(msgFlag)){ //删除文件信息
            if (log.isInfoEnabled())
                log.info("删除文件信息：" + bean.getFileName());
            if(isRemoteReq){
                // Everything from the first '@' is dropped, so "a.txt@B" becomes "a.txt".
                bean.setFileName(bean.getFileName().split("@")[0]);
                if(log.isInfoEnabled()){
                    log.info("远程删除命令，获取文件名称" + bean.getFileName());
                }
            }
            String path = EsbFileManage.getInstance().getFileAbsolutePath(bean.getFileName());
            File locFile = new File(path);
            File locTmpFile = new File(path+".tmp");
            // An existing ".tmp" file lets the delete proceed even when the final file is absent.
            // Otherwise a missing path or a non-file throws EFS0012.
            if(locTmpFile.exists()){
                if (log.isInfoEnabled()){
                    log.info("temp local file " + locTmpFile + " is exist!");
                }
            }else if(!locFile.exists() || !locFile.isFile()){
                if (log.isDebugEnabled())
                    log.debug("要删除的文件" + bean.getFileName() + "不存在");
                throw new FtpException("EFS0012");
            }
            // The file is kept in the field and is closed either by a later login or when run
            // ends.
            file = new EsbFile(bean.getFileName(), 1);
            DoMngDel del = new DoMngDel();
            del.doCommand(bean, file);
            conn.writeHead(bean);
            
        }else if("204".equals(msgFlag)){ //重命名文件
            if (log.isInfoEnabled())
                log.info("重命名文件 [" + bean.getFileName() + "]");
            DoReName rnm = new DoReName();
            // The EsbFile is built from both the server-side name and the client's name for the
            // rename.
            file = new EsbFile(bean.getFileName(),bean.getClientFileName(), 1);
            rnm.doCommand(bean, file);
            conn.writeHead(bean,true);
            
        }else if("205".equals(msgFlag)){ //F5探测
            if (log.isInfoEnabled())
                log.info("F5探测");
            // The reply flag carries the current F5 running state as SUCCESSED or FAILED rather
            // than a numeric code.
            if(F5Status.getInstance().isRunning()){
                bean.setFileMsgFlag(SUCCESS);
            }else{
                bean.setFileMsgFlag(FAIL);
            }
            conn.writeHead(bean,true);
            
        }else if("206".equals(msgFlag)){ //F5恢复
            if (log.isInfoEnabled())
                log.info("F5恢复");
            // Restore and isolate (below) set the monitor status with the strings "true" and
            // "false". Their reply flag carries a Chinese result text instead of a code.
            F5DetecteMonitor.setF5Status("true");
            bean.setFileMsgFlag("恢复正常运行成功");
            conn.writeHead(bean,true);

        }else if("207".equals(msgFlag)){ //F5隔离
            if (log.isInfoEnabled())
                log.info("F5隔离");
            F5DetecteMonitor.setF5Status("false");
            bean.setFileMsgFlag("隔离成功");
            conn.writeHead(bean,true);
        }
    }
	
}
