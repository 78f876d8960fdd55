/*
 * Downloads a large remote file piece by piece into a local file, resuming from a piece index
 * saved beside that file. The constructor validates the input and loads the saved index. doGetFile
 * then makes four exchanges in order: it looks up the server address (flag 002), connects to that
 * address, authenticates (flag 102), and requests pieces (flag 206) until the last one arrives.
 * Each piece is written through EsbFile, and the file is checked by a decrypted MD5 or by its
 * size. One FileMsgBean is reused for every exchange, and each read overwrites its fields.
 */
package com.renribex.esb.ftp2.client;

import com.renribex.esb.ftp.common.error.FtpErrCode;
import com.renribex.esb.ftp.common.error.FtpException;
import com.renribex.esb.ftp.common.helper.SAHelper;
import com.renribex.esb.ftp.common.msg.FileMsgBean;
import com.renribex.esb.ftp.common.scrt.Des;
import com.renribex.esb.ftp.common.scrt.ScrtUtil;
import com.renribex.esb.ftp.common.socket.FtpConnector;
import com.renribex.esb.ftp.utils.BooleanTool;
import com.renribex.esb.ftp.utils.ThreadSleepUtil;
import com.renribex.esb.ftp2.client.file.EsbFile;
import com.renribex.esb.ftp2.client.report.FtpGetReport;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 大文件下载
 */
public class FtpLargeGet {
    private static final Logger log = LoggerFactory.getLogger(FtpLargeGet.class);
    /**
     * Static and mutable, so these are shared by every instance; when forTest is set, each piece
     * waits sleepSeconds before it is requested.
     */
    public static boolean forTest = false;
    public static int sleepSeconds = 5;

    /**
     * Must start with "/", or checkAndInit rejects it.
     */
    private String remoteFileName;

    // 客户端文件名
    private String localFileName;


    // 会话
    private FtpConnector conn;

    // 文件
    private EsbFile esbFile;

    // 消息
    private FileMsgBean bean;

    // 交易码
    private String tranCode;

    // 配置
    private FtpClientConfig config;

    // 当前分片索引起点
    private int idx = 0;

    /**
     * Stays null until doGetFile(report) gets past the address lookup.
     */
    private FtpGetReport report;

    // 目标IP地址
    private String ip;

    // 端口
    private int port;
    // 系统名、装载节点
    private String sysname;
    private String mountNodeName;
    // 接收服务器地址
    private String ServerAddr;
    // 文件处理配置（CFG）
    private int CFG;


    /**
     * @param remoteFile 远程文件名称
     * @param localFile  本地文件名称
     * @param tran_Code  交易码
     * @param scrtFlag   文件处理配置
     * @param config     客户端配置信息
     */
    public FtpLargeGet(String remoteFile, String localFile, String tran_Code, int scrtFlag, FtpClientConfig config) throws FtpException {
        this.config = config;
        remoteFileName = remoteFile;
        localFileName = localFile;
        tranCode = tran_Code;
        esbFile = new EsbFile(localFileName, 2);

        // Runs before the bean exists because it only reads the local side file into idx.
        initIdx();

        bean = new FileMsgBean();
        bean.setFileName(remoteFileName);
        bean.setClientFileName(localFileName);
        bean.setTranCode(tran_Code);

        bean.setUid(config.getUid());
        bean.setPasswd(config.getPasswd());

        // 是否启用加密
        CFG = scrtFlag;

        // Must follow the bean setup, because it writes the client API version into the bean.
        checkAndInit();
    }


    // 用户密码等摘要比对
    private FileMsgBean doAuth() throws FtpException {
        log.debug("开始进行认证.");
        // 102 发送用户信息
        bean.setFileMsgFlag("102");
        // The reply is read into the same bean, so the auth flag, file-exists flag, nano, error
        // code and piece fields all come from this exchange.
        conn.writeHead(bean);

        conn.readHead(bean);
        log.debug("nano:{}#用户认证结束.", bean.getNano());
        return bean;
    }

    private void checkAndInit() throws FtpException {
        esbFile.check();

        // 校验远程文件名和用户名
        if (null == remoteFileName || !remoteFileName.startsWith("/")) {
            throw new RuntimeException("输入的远程文件名错误");
        }
        // With a single argument this is true when the uid is null or empty.
        if (StringUtils.isAnyEmpty(config.getUid())) {
            throw new RuntimeException("用户名不能为空");
        }
        bean.setClientApiVersion(config.getApiVersion());
    }

    private void initIdx() {
        if (!esbFile.hasTempFile()) {
            return;
        }
        // The resume file's first line is expected as key=value, and its value becomes the
        // starting piece index; for example, a line ending in =3 resumes at piece 3.
        File f = new File(localFileName + ".wjcs");
        if (!f.exists() || f.length() <= 0) {
            return;
        }

        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(f));
            String line = br.readLine();
            String[] s = line.split("=");
            idx = Integer.parseInt(s[1]);
        } catch (Exception e) {
            // Any parse or read failure leaves idx at 0, so the download starts over from the
            // beginning.
            log.error("读取本地配置出错,重新下载文件", e);
        } finally {
            try {
                if (null != br) {
                    br.close();
                }
            } catch (IOException e) {
                log.error("", e);
            }
        }
    }

    /**
     * 下载文件，附带身份认证
     */
    public boolean doGetFile() throws FtpException {
        return doGetFile(new FtpGetReport());
    }

    private void getAddr() throws FtpException {

        try {
            conn = config.getConnector();
            bean.setSysname(this.sysname);
            bean.setTranCode(tranCode);
            bean.setUid(config.getUid());
            bean.setFileName(this.remoteFileName);
            bean.setMountNodeName(this.mountNodeName);
            // The rename control is cleared and the flag set to 002 so this head asks only for the
            // server address.
            bean.setFileRenameCtrl(null);
            bean.setFileMsgFlag("002");
            conn.writeHead(bean);
            conn.readHead(bean);
            this.ServerAddr = bean.getServerAddr();
            // A reply without an address raises an exception whose code is the reply's message
            // flag.
            if (null == this.ServerAddr) {
                throw new FtpException(bean.getFileMsgFlag());
            }
        } catch (Exception e) {
            if (e instanceof FtpException) {
                throw (FtpException) e;
            }
            // Any other failure, such as a connect or I/O error, is reported as a socket
            // connection error.
            throw new FtpException(FtpErrCode.SocketConnectError);
        } finally {
            // close() also closes esbFile, and this connection is never reused;
            // connectToTargetNode opens a new one.
            close();
        }
    }


    public boolean doGetFile(FtpGetReport report) throws FtpException {

        this.getAddr();
        if (null == ServerAddr) return false;
        this.report = report;

        // nodelist version
        String clientNodelistVersion = config.getNodelistVersion2();
        bean.setClientNodelistVersion(clientNodelistVersion);
        if (CFG == 1 || CFG == 3) {
            bean.setScrtFlag(true);
        }
        connectToTargetNode();
        report.setSussConnect(true);
        try {
            if (FtpClientConfig.isUseSA()) {
                // With SA in use, the password field carries the uid encrypted for the
                // local-to-destination node pair instead of the configured password.
                byte[] pass = SAHelper.encryptC(bean.getUid().getBytes(), config.getLocalNode(), config.getDestNode());
                bean.setPasswd(new String(pass));
            }
            bean.setSaNodeId(config.getLocalNode());
            doAuth();
            report.setNano(bean.getNano());
            esbFile.setNano(bean.getNano());
            report.setAuth(BooleanTool.toBoolean(bean.isAuthFlag()));
            report.setFileExists(BooleanTool.toBoolean(bean.isFileExists()));
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("auth error!", e);
            }
            // Only FtpException is rethrown; other errors are logged and dropped, so checkAuth
            // decides the outcome from the bean's auth flag.
            if (e instanceof FtpException) {
                throw (FtpException) e;
            }
        }
        // if not auth succ ,throw exception
        checkAuth();
        // if file not exist ,return false
        if (!BooleanTool.toBoolean(bean.isFileExists())) {
            log.warn("nano:{}#文件不存在!#ipPort:{}:{}", bean.getNano(), ip, port);
            return false;
        }

        downloadFile(report);
        return true;
    }

    private void checkAuth() throws FtpException {

        // if not auth succ ,throw exception
        if (BooleanTool.toBoolean(bean.isAuthFlag())) {
            log.debug("nano:{}#用户认证成功!#ipPort:{}:{}", bean.getNano(), ip, port);
        } else {
            log.error("nano:{}#用户认证失败!{}#ipPort:{}:{},errCode:{}", bean.getNano(), bean.getFileRetMsg(), ip, port, bean.getErrCode());
            String errCode = bean.getErrCode();
            if (errCode == null) {
                // A failed auth with no server error code is reported as AuthUserFailed.
                errCode = FtpErrCode.AuthUserFailed;
            }
            throw new FtpException(errCode, bean.getFileRetMsg());
        }

    }


    /**
     * 链接到目标节点
     *
     * @throws FtpException
     */
    private void connectToTargetNode() throws FtpException {

        conn = config.getConnector(this.ServerAddr);

        // The ip and port are kept only for log messages.
        ip = conn.getSocket().getInetAddress().getHostAddress();
        port = conn.getSocket().getPort();
    }


    /**
     * 下载文件
     */
    private void downloadFile(FtpGetReport report) throws FtpException {

        // 重置
        bean.setNodeList(null);
        // Clears values left on the shared bean by the 002 and 102 exchanges before the piece
        // requests.
        bean.setLastRemoteFileName(null);
        bean.setClientApiVersion(null);
        bean.setServerApiVersion(null);
        bean.setClientNodelistVersion(null);
        bean.setServerNodelistVersion(null);

        log.info("nano:{}#开始下载文件{}#ipPort:{}:{}", bean.getNano(), bean.getFileName(), ip, port);

        int pieceNum = bean.getPieceNum();
        // pieceNum is used here as the byte length of a piece. With pieceNum 1000 and idx 3, the
        // write starts at offset 3000. The long cast keeps large products from overflowing int.
        bean.setOffset((long) pieceNum * idx);
        bean.setFileIndex(idx);
        esbFile.openForWrite(bean.getOffset());
        boolean isFirst = true;
        do {
            if (forTest) {
                // for test
                ThreadSleepUtil.sleepSecondIngoreEx(sleepSeconds);
            }
            bean.setFileMsgFlag("206");
            if (isFirst) {
                // Only the first request is written here; later pieces come from reading the
                // connection again after each write.
                conn.writeHead(bean);
                isFirst = false;
            }
            // On the first pass the error code is the one from authentication; on later passes it
            // comes from the previous piece read.
            if (!isSucc(bean)) {
                report.setSussGetFile(false);
                throw new FtpException(bean.getErrCode());
            }
            // Cleared so the success check on the next pass sees only the next read's result.
            bean.setErrCode(null);
            log.debug("nano:{}#下载文件[{}]-第[{}]分片成功#ipPort:{}:{}", bean.getNano(), bean.getFileName(), bean.getFileIndex(), ip, port);
            // 接收数据
            if (FtpClientConfig.isUseSA()) {
                bean.setSaNodeId(config.getLocalNode());
                conn.readLargeContSA(bean, false, config.getLocalNode(), config.getDestNode());
            } else {
                conn.readLargeCont(bean);
            }
            esbFile.write(bean);
            idx++;
            // Starting from 0, the index is first recorded once the second piece is written. When
            // resuming, it is recorded from the first piece on.
            if (idx > 1) {
                esbFile.writeLargeIdx(idx);
            }
        } while (!BooleanTool.toBoolean(bean.isLastPiece()));
        // After the last piece, one more head with the same bean is sent back.
        conn.writeHead(bean);
        if (bean.isZipFlag()) {
            esbFile.setZipFlag(true);
        }
        String md5 = bean.getMd5();
        if (null != md5 && !"".equals(md5)) {
            byte[] md5b = ScrtUtil.decodeBase64(md5);
            byte[] md5sb = null;
            if (FtpClientConfig.isUseSA()) {
                try {
                    md5sb = SAHelper.decryptC(md5.getBytes(), config.getLocalNode(), config.getDestNode());
                } catch (Exception e) {
                    if (log.isErrorEnabled()) {
                        log.error("调用密码服务平台解密出错!", e);
                    }
                    throw new FtpException(FtpErrCode.SAError);
                }
            } else {
                byte[] deskey3 = new byte[24];
                // The key is copied three times at offsets 0, 8 and 16 to fill the 24-byte
                // triple-DES key; this fits only if the key is at most 8 bytes long.
                System.arraycopy(bean.getDesKey(), 0, deskey3, 0, bean.getDesKey().length);
                System.arraycopy(bean.getDesKey(), 0, deskey3, 8, bean.getDesKey().length);
                System.arraycopy(bean.getDesKey(), 0, deskey3, 16, bean.getDesKey().length);
                md5sb = Des.decrypt3DES(md5b, deskey3);
            }
            String md5s = new String(md5sb);
            bean.setMd5(md5s);
        }
        // Tests the MD5 as received, before decryption: if one was sent, the file is checked
        // against the decrypted digest, otherwise against the compare size from the reply.
        if (null != md5 && !"".equals(md5)) {
            esbFile.finish(bean.getMd5());
        } else {
            esbFile.finishWithFileSize(bean.getFileSizeCompare());
        }
        report.setSussGetFile(true);
        log.info("nano:{}#文件下载结束#ipPort:{}:{}", bean.getNano(), ip, port);
    }


    private String getTargetNodeAddr() throws FtpException {
        // Reads the reply into a separate bean, so only the node list is copied onto the shared
        // one.
        conn = config.getConnector();
        bean.setFileMsgFlag("002");
        // nodelist
        conn.writeHead(bean);
        FileMsgBean bean = new FileMsgBean();
        conn.readHead(bean);
        this.bean.setNodeList(bean.getNodeList());
        return bean.getTargetNodeAddr();
    }

    /**
     * 关闭连接
     */
    public void close() throws FtpException {
        // Either field may be null or already closed, so a connection that failed partway can
        // still be cleaned up.
        if (conn != null) {
            conn.close();
        }
        if (esbFile != null) {
            esbFile.close();
        }
    }

    private boolean isSucc(FileMsgBean bean) {
        // A missing error code or "000000" both count as success.
        return bean.getErrCode() == null || "000000".equals(bean.getErrCode());
    }

    /**
     * 设置大文件长连接传输的压缩模式，default为默认压缩程度。
     */
    public void setCompressFlag() {
        // Takes effect only if called before doGetFile, since the flag travels on the shared bean.
        bean.setCompressFlag("default");
    }

    public FtpGetReport getReport() {
        return report;
    }


    public String getTranCode() {
        return tranCode;
    }

    public void setTranCode(String tranCode) {
        this.tranCode = tranCode;
    }

    public String getSysname() {
        return sysname;
    }

    public void setSysname(String sysname) {
        this.sysname = sysname;
    }

    public String getMountNodeName() {
        return mountNodeName;
    }

    public void setMountNodeName(String mountNodeName) {
        this.mountNodeName = mountNodeName;
    }

    public int getCFG() {
        return CFG;
    }

    /**
     * Read only when doGetFile starts, so changing it later has no effect on a download already
     * running.
     */
    public void setCFG(int cfg) {
        CFG = cfg;
    }


}
