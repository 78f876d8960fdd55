/*
 * Uploads one local file, or hands a directory to FtpDirPut, through FtpConnector, choosing
 * between a normal path and a large-file path by a size threshold in megabytes from the config.
 * Each path asks the configured connector for a transfer address (message 001), opens a second
 * connection to that address, and authenticates with message 101. It then sends the file in pieces
 * whose size comes from the server. The normal path sends a head with each piece (201), reads a
 * reply each time, and checks an MD5 at the end. The large path sends one head, then streams the
 * pieces (205), reads a single reply after the last piece, and checks the modification time while
 * an MD5 is computed on a background thread. One FileMsgBean carries every request and every
 * reply, so fields are overwritten as the exchange goes on. Resume state lives in a properties
 * file named after the file being read with ".wjcs" appended.
 */
package com.renribex.esb.ftp2.client;

import com.renribex.esb.ftp.common.error.FtpErrCode;
import com.renribex.esb.ftp.common.error.FtpException;
import com.renribex.esb.ftp.common.helper.CapabilityDebugHelper;
import com.renribex.esb.ftp.common.helper.SAHelper;
import com.renribex.esb.ftp.common.msg.FileMsgBean;
import com.renribex.esb.ftp.common.scrt.Des;
import com.renribex.esb.ftp.common.scrt.ScrtUtil;
import com.renribex.esb.ftp.common.socket.FtpConnector;
import com.renribex.esb.ftp.utils.BooleanTool;
import com.renribex.esb.ftp.utils.PropertiesTool;
import com.renribex.esb.ftp.utils.ThreadSleepUtil;
import com.renribex.esb.ftp2.client.file.EsbFile;
import com.renribex.esb.ftp2.client.report.FtpPutReport;
import com.renribex.esb.ftp2.client.utils.ObjectsTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 客户端文件上传处理程序，封装文件上传处理流程，向服务器发送数据报文、在本地端读取文件数据，设置报文所需的信息，支持加密传输；生成MD5码进行校验 向调用程序返回处理信息和处理结果
 */

public class FtpPut {

    // 日志管理
    private static final Logger log = LoggerFactory.getLogger(FtpPut.class);

    /**
     * When true, every pass of both upload loops sleeps for sleepSeconds before sending a piece.
     * The field is static, so it applies to every instance in the JVM.
     */
    public static boolean forTest = false;
    /**
     * Sleep length in seconds, passed to ThreadSleepUtil.sleepSecondIngoreEx. It is read only when
     * forTest is true.
     */
    public static int sleepSeconds = 5;

    /**
     * Target path as given by the caller. If it ends with File.separator, doPutFileDef and
     * doLargePutFileDef replace it with the bare name of the local file.
     */
    private String remoteFileName;

    /**
     * Starts as the caller's path. With CFG 2 or 3 it becomes path + ".wjcs.zip", and it switches
     * back to the original path when the file fits in one piece. After setup it therefore names
     * the file that is read, hashed and cleaned up. The bean's client file name keeps the original
     * path.
     */
    private String localFileName;

    /**
     * Replaced more than once. getAddr opens a connection to the configured connector and closes
     * it in its finally block. connectToTargetNode then opens the connection to ServerAddr, which
     * carries authentication and every piece.
     */
    private FtpConnector conn;

    /**
     * Reader for the file being sent. It is recreated for the real upload, and again for the zip
     * when compression applies, so close() closes only the latest one.
     */
    private EsbFile esbFile;

    /**
     * Single message object reused for every request and reply. Values read after readHead, such
     * as nano, the auth flag, pieceNum and fileIndex, come from the server's reply, so the order
     * of set, write and read calls matters.
     */
    private FileMsgBean bean;

    /**
     * Sent in the bean. It is also stored in the resume file and must match on reload for a resume
     * to happen.
     */
    private String tranCode;

    private FtpClientConfig config;

    /**
     * 远程服务器端的断点续传配置文件所记录的当前分片对应的文件名。
     */
    private String remoteFile;

    /**
     * 远程服务器端的断点续传配置文件所记录的的主控端地址。
     */
    private String ServerAddr;

    /**
     * Piece size, in the same unit as the file size and the read offset. After authentication it
     * is overwritten with the server's value, so this default of 15 * 1024 = 15360 applies only
     * before that point.
     */
    private int pieceNum = 15 * 1024;

    /**
     * Count of pieces the server has confirmed. The read offset is pieceNum * idx; for example,
     * pieceNum 15360 and idx 3 give an offset of 46080. The value is restored from the resume file
     * in the normal path and from the server reply in the large path.
     */
    private int idx = 0;

    /**
     * Properties from the last resume-file load. saveCfgFile reuses them, so keys read earlier
     * stay in the file unless they are overwritten.
     */
    private Properties prop;

    /**
     * Digest of the original, uncompressed file, computed before any compression in the normal
     * path. It is written to the resume file and compared on reload. In the large path it is set
     * from the background thread at the last piece.
     */
    private String md5;

    private Long remoteFileSize;

    /**
     * Caller's result holder. Connect, auth and put flags are set on it as each step finishes.
     */
    private FtpPutReport report;

    /**
     * Copied into the bean at the start of doPutFile and doLargePutFile, so setSysname must be
     * called before those methods to take effect.
     */
    private String sysname;

    /**
     * 功能设置标志,1:表示保密传输,2:表示压缩传输,3:表示保密压缩传输;
     */
    private int CFG;

    /**
     * FtpPut构造函数
     *
     * @param localFile：待上传文件名 (含路径)
     * @param remoteFile：远端存储文件名
     * (含路径)
     * @param tran_Code：交易代码
     * @param scrtFlag：该文件上传是否需要进行保密传输(1或3：表示需要进行保密传输)/压缩传输(2或3：表示需要进行压缩传输)
     * @param config：连接配置类
     */
    public FtpPut(String localFile, String remoteFile, String tran_Code, int scrtFlag, FtpClientConfig config) throws FtpException {
        this.config = config;
        this.localFileName = localFile;
        this.remoteFileName = remoteFile;
        this.tranCode = tran_Code;
        // The remote path serves as both file name and target file name. Credentials come from the
        // config. The client API version is sent with every head.
        bean = new FileMsgBean();
        bean.setFileName(this.remoteFileName);
        bean.setUid(config.getUid());
        bean.setTarFileName(this.remoteFileName);
        bean.setPasswd(config.getPasswd());
        bean.setTranCode(tranCode);
        // The flag is kept in CFG. The bean's secure flag stays false here and is set to true only
        // after connecting, when CFG is 1 or 3.
        this.CFG = scrtFlag;
        // 去掉普通传输的加密传输
        bean.setScrtFlag(false);
        bean.setClientApiVersion(config.getApiVersion());
    }

    /**
     * 实现向服务器登录授权过程
     *
     * @throws FtpException
     */
    private FileMsgBean doAuth() throws FtpException {

        //需要重新向主控节点请求登录认证
        log.debug("开始进行认证");
        //向数据流中写入第一次请求登录认证信息
        bean.setFileMsgFlag("101");
        // 向主控端发送认证请求
        conn.writeHead(bean);
        // 等待读取主控端返回信息
        conn.readHead(bean);

        // The reply has been read into the same bean. Callers take nano, the auth flag and the
        // piece size from it right after this returns.
        log.debug("nano:{}#用户认证结束", bean.getNano());

        // Returns the shared bean itself. Callers ignore the return value and read its fields
        // directly.
        return bean;
    }

    /**
     * 上传文件。
     *
     * @return 上传后的文件在远端存储的文件名(含远端保存路径)
     * @throws FtpException
     */
    public String doPutFile() throws FtpException {

        // A directory is handed whole to FtpDirPut with the same arguments and a new report, and
        // its result is returned. The fields of this instance are not used in that case.
        File localFile = new File(localFileName);
        if (localFile.isDirectory()) {

            FtpDirPut fdp = new FtpDirPut(localFileName, remoteFileName, tranCode, CFG, config);
            return fdp.doPutFile(new FtpPutReport());

        }

        // 创建本地文件管理对象
        esbFile = new EsbFile(localFileName, 2);

        // 从config中获取设置的大文件优化标准
        String bigSize = config.getBigSize();

        // This esbFile is created only to get the size for the threshold test. The upload methods
        // create their own.
        log.info("本次上传文件大小：" + esbFile.getSize());

        // bigSize is in megabytes. For example, "100" gives a threshold of 100 * 1024 * 1024 =
        // 104857600, and only a strictly larger file takes the large path. A null or empty bigSize
        // always selects the normal path. A non-numeric value throws NumberFormatException from
        // Long.parseLong.
        if (null != bigSize && !"".equals(bigSize)) {
            if (esbFile.getSize() > Long.parseLong(bigSize) * 1024 * 1024) {
                log.info("走大文件优化标准：" + Long.parseLong(bigSize) * 1024 * 1024);
                return this.doLargePutFile(new FtpPutReport());
            }
            return this.doPutFile(new FtpPutReport());
        }

        return this.doPutFile(new FtpPutReport());

    }

    /**
     * Asks the configured connector for the transfer address with message 001 and stores the
     * reply's server address. A null address throws FtpException with the reply's message flag as
     * the code. Any other failure becomes SocketConnectError. The connection is always closed in
     * finally, so the caller must connect again to ServerAddr.
     */
    private void getAddr() throws FtpException {
        try {
            this.conn = config.getConnector();

            bean.setFileMsgFlag("001");
            conn.writeHead(bean);

            conn.readHead(bean);
            ServerAddr = bean.getServerAddr();

            if (null == ServerAddr) {
                throw new FtpException(bean.getFileMsgFlag());
            }

        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("获取传输地址异常!", e);
            }
            // FtpException is rethrown as is, so the code taken from the reply reaches the caller
            // unchanged instead of being replaced by SocketConnectError.
            if (e instanceof FtpException) {
                throw (FtpException) e;
            }
            throw new FtpException(FtpErrCode.SocketConnectError);
        } finally {
            close();
        }
    }

    /**
     * 上传文件，同时可以向调用方返回结果。
     *
     * @param report
     * @return 上传后的文件在远端存储的文件名(含远端保存路径)
     * @throws FtpException
     */
    public String doPutFile(FtpPutReport report) throws FtpException {
        // Timing markers bracket the whole upload. The finally block records the end mark even
        // when an exception is thrown.
        CapabilityDebugHelper.markCurrTime("doPutFileBegin");

        this.bean.setSysname(this.sysname);
        this.bean.setTranCode(this.tranCode);
        // The node-list version is sent only with the authentication head. It is cleared from the
        // bean right after authentication.
        String clientNodelistVersion = config.getNodelistVersion2();
        bean.setClientNodelistVersion(clientNodelistVersion);
        //返回标志，表示一个分片上传结束
        bean.setLastPiece(false);
        try {
            return doPutFileDef(report);
        } finally {
            CapabilityDebugHelper.markCurrTime("doPutFileEnd");
        }
    }

    /**
     * Runs the normal upload in order. It checks the file, fixes the remote name, hashes the file,
     * resolves the address, connects, authenticates, loads any resume state and prepares
     * compression. It then loops over pieces, sending a head and content for each and reading a
     * reply. At the end it closes the reader and removes the resume file and zip. Each step
     * depends on bean fields filled by the previous ones, so the order cannot be changed.
     */
    private String doPutFileDef(FtpPutReport report) throws FtpException {

        this.report = report;

        // 创建文件管理对象
        File file = new File(localFileName);

        if (!file.exists()) {
            throw new FtpException(FtpErrCode.FileNotFoundError);
        }

        // The separator is the platform's, so only a path ending in that character triggers the
        // fallback. For example, on a system using "/", the path "out/" becomes the local file's
        // bare name, such as "data.txt".
        if (remoteFileName.endsWith(File.separator)) {
            log.error("远程文件名称不合法，使用本地文件名！");
            this.remoteFileName = file.getName();
            this.bean.setFileName(this.remoteFileName);
            this.bean.setTarFileName(this.remoteFileName);
        }

        // Keeps the original local path even after localFileName switches to the zip name. Later
        // code uses it to reopen and compress the original.
        this.bean.setClientFileName(localFileName);

        // 先计算MD5，
        if (FtpClientConfig.isUseSA()) {
            // 如果使用密码平台：
            // 1、MD5：使用本地节点密钥加密算法 本地->本地
            // 2、UID：使用对方节点密钥加密算法 本地->接收节点
            try {
                // With the cipher platform, the uid is encrypted for the destination node and sent
                // in place of the password, together with the local node id.
                byte[] pass = SAHelper.encryptC(this.bean.getUid().getBytes(), config.getLocalNode(), config.getDestNode());
                this.bean.setPasswd(new String(pass));
                this.bean.setSaNodeId(config.getLocalNode());

                // The digest is taken from the original file before any compression. This is the
                // value written to and compared against the resume file.
                this.md5 = SAHelper.getMd5(localFileName, config.getLocalNode());

            } catch (Exception saException) {
                if (log.isErrorEnabled()) {
                    log.error("调用密码服务平台计算MD5出错!", saException);
                }
                throw new FtpException(FtpErrCode.SAError);
            }
        } else {
            // try-with-resources closes the stream on every outcome. Any read failure becomes
            // FileReadError with the cause attached.
            try (InputStream fis = new FileInputStream(localFileName)) {
                this.md5 = DigestUtils.md5Hex(fis);
            } catch (Exception e) {
                log.error("计算MD5出错！", e);
                throw new FtpException(FtpErrCode.FileReadError, e);
            }
        }

        // 如果传输文件需要进行压缩，则对上传文件进行相应的压缩，包括保密和非保密；
        // 然后对压缩后的文件进行保密传输
        if (CFG == 2 || CFG == 3) {
            // From here localFileName names the zip, so "a.txt" becomes "a.txt.wjcs.zip". The zip
            // is written later, and only when the file is larger than one piece.
            localFileName = localFileName + ".wjcs" + ".zip";
        }

        // ServerAddr is null on first use, so getAddr runs. If a resume file reset it to null
        // during an earlier run on this instance, the address is fetched again.
        if (null == ServerAddr) {
            getAddr();
        }

        //步骤2：向服务器端的目标传输地址重新发起通信连接
        CapabilityDebugHelper.markCurrTime("connToBegin");
        // This connection stays open for authentication and all pieces. It is closed by close().
        connectToTargetNode();
        CapabilityDebugHelper.markCurrTime("connToEnd");
        report.setSussConnect(true);

        // 创建实际要传输的文件管理对象
        esbFile = new EsbFile(this.bean.getClientFileName(), 2);
        this.bean.setFileSize(esbFile.getSize());

        // 设置断点续传标志
        String remoteFileFromWjcs = this.getRemoteFileFromWjcs(localFileName);
        this.bean.setLastRemoteFileName(remoteFileFromWjcs);

        // Set before doAuth, so the authentication head already carries the secure flag.
        if (CFG == 1 || CFG == 3) {
            this.bean.setScrtFlag(true);
        }

        this.doAuth();

        report.setNano(this.bean.getNano());

        this.remoteFileSize = this.bean.getRemoteFileSize();

        // The auth flag is recorded in the report before checkAuth can throw, so a rejected login
        // still shows in the report.
        report.setAuth(BooleanTool.toBoolean(this.bean.isAuthFlag()));

        this.checkAuth();

        // 上传文件之前清空以下数据
        this.bean.setNodeList(null);
        this.bean.setLastRemoteFileName(null);
        this.bean.setServerApiVersion(null);
        this.bean.setClientNodelistVersion(null);
        this.bean.setServerNodelistVersion(null);
        this.bean.setRemoteFileSize(null);

        log.debug("nano:{}#开始上传文件{}", this.bean.getNano(), this.bean.getFileName());

        // The server's piece size must be in place before loadCfgFile, because the saved pieceNum
        // is compared against this value.
        pieceNum = this.bean.getPieceNum();

        // May set idx, ServerAddr and remoteFile from the resume file. With compression, the
        // original file's resume file is loaded second, and its values replace those from the
        // zip's resume file.
        loadCfgFile(localFileName);

        if (CFG == 2 || CFG == 3) {
            loadCfgFile(this.bean.getClientFileName());
        }

        // A fresh upload remembers the name the bean now holds, so it can be saved. A resumed
        // upload sends the saved remote name, so the server continues the same file.
        if (idx == 0) {
            this.remoteFile = this.bean.getFileName();
        } else {
            this.bean.setFileName(remoteFile);
        }
        // This is the digest checked at the last piece. It equals md5 unless a zip is sent, in
        // which case it is replaced by the zip's digest.
        String md5a = this.md5;

        if (CFG == 2 || CFG == 3) {
            // A file that fits in one piece is sent uncompressed. localFileName reverts to the
            // original, so the final digest check and cleanup use it, and zipFlag is not set.
            if (esbFile.getSize() <= this.pieceNum) {
                if (log.isWarnEnabled()) {
                    log.warn("文件大小小于一个分片不压缩。");
                }
                this.localFileName = this.bean.getClientFileName();
            } else {
                // Reads from the zip path. On a fresh run the zip is written next from the
                // original file. On a resume, the existing zip is reused so the offsets still line
                // up.
                esbFile = new EsbFile(localFileName, 2);
                if (idx == 0) {
                    EsbFile.zipFile(this.bean.getClientFileName());
                } else {
                    if (log.isWarnEnabled()) {
                        log.warn("断点续传，不重新压缩。");
                    }
                }
                // Tells the server the content is zipped. After the loop it also causes the local
                // zip to be deleted.
                this.bean.setZipFlag(true);
                // 使用压缩文件计算MD5
                if (FtpClientConfig.isUseSA()) {
                    try {
                        md5a = SAHelper.getMd5(localFileName, config.getLocalNode());

                    } catch (Exception saException) {
                        if (log.isErrorEnabled()) {
                            log.error("调用密码服务平台计算MD5出错!", saException);
                        }
                        throw new FtpException(FtpErrCode.SAError);
                    }
                } else {
                    try (InputStream fis = new FileInputStream(localFileName)) {
                        md5a = DigestUtils.md5Hex(fis);
                    } catch (Exception e) {
                        log.error("计算MD5出错！", e);
                        throw new FtpException(FtpErrCode.FileReadError, e);
                    }
                }
            }
        }

        // 设置索引值,分片时的偏移量
        this.bean.setOffset((long) this.pieceNum * idx);
        this.bean.setFileIndex(idx);
        // Reading starts past the pieces already confirmed, so a resumed run sends only the rest.
        this.esbFile.openForRead(this.bean.getOffset());

        boolean isFirst = true;
        if (this.esbFile.getSize() > this.pieceNum) {
        }

        this.bean.setFileIndex(idx);
        do {

            if (forTest) {
                ThreadSleepUtil.sleepSecondIngoreEx(sleepSeconds);
            }

            // 设置文件上传时的报文标识
            this.bean.setFileMsgFlag("201");

            // 记录读取的次数
            this.bean.addFileIndex();

            // 每次发送读取最大的XMLDATA
            this.esbFile.read(this.bean);

            // 处理最后一个分片
            if (this.bean.isLastPiece()) {
                String md5f = "";
                if (FtpClientConfig.isUseSA()) {
                    try {
                        md5f = SAHelper.getMd5(localFileName, config.getLocalNode());
                        if (!md5a.equals(md5f)) {
                            if (log.isErrorEnabled()) {
                                log.error("开始传输时文件MD5与当前文件MD5不匹配，传输失败!");
                            }
                            throw new FtpException(FtpErrCode.FileCheckError);
                        }

                    } catch (Exception saException) {
                        if (saException instanceof FtpException) {
                            throw (FtpException) saException;
                        }
                        if (log.isErrorEnabled()) {
                            log.error("调用密码服务平台计算MD5出错!", saException);
                        }
                        throw new FtpException(FtpErrCode.SAError);
                    }
                } else {
                    try (InputStream fis = new FileInputStream(localFileName)) {
                        md5f = DigestUtils.md5Hex(fis);
                        if (!md5a.equals(md5f)) {
                            if (log.isErrorEnabled()) {
                                log.error("开始传输时文件MD5与当前文件MD5不匹配，传输失败!");
                            }
                            throw new FtpException(FtpErrCode.FileCheckError);
                        }
                    } catch (Exception e) {
                        if (e instanceof FtpException) {
                            throw (FtpException) e;
                        }
                        log.error("计算MD5出错！", e);
                        throw new FtpException(FtpErrCode.FileReadError, e);
                    }
                }

                // The digest the bean carries is encrypted before sending. With the cipher
                // platform it is encrypted for the destination node; otherwise it is
                // 3DES-encrypted and Base64-encoded.
                String md5 = this.bean.getMd5();
                String md5s = md5;
                byte[] md5b = md5.getBytes();
                byte[] md5sb = null;
                if (FtpClientConfig.isUseSA()) {
                    if (log.isDebugEnabled()) {
                        log.debug("调用密码平台加密MD5...");
                    }
                    // 对MD5码进行加密，传给服务器，由服务器做解密处理。
                    try {
                        md5sb = SAHelper.encryptC(md5b, config.getLocalNode(), config.getDestNode());
                        md5s = new String(md5sb);
                    } catch (Exception e) {
                        if (log.isErrorEnabled()) {
                            log.error("调用密码平台加密MD5出错!", e);
                        }
                        throw new FtpException(FtpErrCode.SAError);
                    }

                } else {
                    // Builds a 24-byte 3DES key by copying the bean's DES key to offsets 0, 8 and
                    // 16, giving K|K|K for an 8-byte key. A key longer than 8 bytes does not fit
                    // at offset 16, and that arraycopy throws.
                    byte[] deskey3 = new byte[24];
                    System.arraycopy(this.bean.getDesKey(), 0, deskey3, 0, this.bean.getDesKey().length);
                    System.arraycopy(this.bean.getDesKey(), 0, deskey3, 8, this.bean.getDesKey().length);
                    System.arraycopy(this.bean.getDesKey(), 0, deskey3, 16, this.bean.getDesKey().length);
                    byte[] ed = Des.encrypt3DES(md5b, deskey3);
                    md5s = ScrtUtil.encodeBase64(ed);
                }
                this.bean.setMd5(md5s);
            }

            // 清空上次的错误
            this.bean.setErrCode(null);

            // Keeps the target name equal to the file name, which on a resume is the saved remote
            // name.
            this.bean.setTarFileName(this.bean.getFileName());

            // Each piece follows a strict order: head, then content, then a reply read into the
            // same bean.
            this.conn.writeHead(this.bean);

            // 是否启用密码平台判断
            if (FtpClientConfig.isUseSA()) {
                conn.writeContSA(this.bean, false, config.getLocalNode(), config.getDestNode());
            } else {
                this.conn.writeFileContent(this.bean);
            }

            this.conn.readHead(this.bean);

            // Any error code other than "000000" aborts. The resume file keeps the last saved idx,
            // so a later run can continue from that point.
            if (!isSucc(this.bean)) {
                report.setSussPutFile(false);
                throw new FtpException(this.bean.getErrCode(), this.bean.getFileRetMsg());
            }
            log.debug("nano:{}#上传文件[{}]-第[{}]分片成功", this.bean.getNano(), this.bean.getClientFileName(), this.bean.getFileIndex());
            this.idx++;

            // The resume file is written from the second confirmed piece onward. After the first
            // piece idx is 1 and nothing is saved; at 2 it saves idx=2. A failure on the second
            // piece therefore restarts from zero.
            if (this.idx > 1) {
                this.saveCfgFile(this.localFileName);
            }

        } while (!BooleanTool.toBoolean(this.bean.isLastPiece()));

        log.info("nano:{}#最后一个分片处理结束", this.bean.getNano());
        // 文件上传结束
        this.esbFile.close();

        // 删除断点文件
        this.deleteCfgFile(localFileName + ".wjcs");
        // The zip is deleted after a successful send. A failed delete is only logged at debug
        // level.
        if (this.bean.isZipFlag()) {
            boolean b = new File(localFileName).delete();
            if (!b && log.isDebugEnabled()) {
                log.debug("压缩文件删除失败！");
            }
        }

        if (!isSucc(this.bean)) {
            report.setSussPutFile(false);
            report.setErrMsg(this.bean.getFileRetMsg());
            throw new FtpException(this.bean.getErrCode(), this.bean.getFileRetMsg());
        }
        report.setSussPutFile(true);
        log.debug("nano:{}#文件上传结束", this.bean.getNano());

        // Returns the remote name held by the bean, which reflects the last reply or the resumed
        // name.
        return this.bean.getFileName();

    }

    /**
     * Throws when the reply's auth flag is false. It uses the server's error code, or
     * AuthUserFailed when that code is null, and includes nano and the server's message.
     */
    private void checkAuth() throws FtpException {
        if (BooleanTool.toBoolean(this.bean.isAuthFlag())) {
            log.debug("nano:{}#用户认证成功!", this.bean.getNano());
        } else {
            log.error("nano:{}#用户认证失败!{},errCode:{}", this.bean.getNano(), this.bean.getFileRetMsg(), this.bean.getErrCode());
            String errCode = bean.getErrCode();
            if (errCode == null) {
                errCode = FtpErrCode.AuthUserFailed;
            }

            throw new FtpException(errCode, this.bean.getNano(), bean.getFileRetMsg());
        }
    }

    /**
     * 与目标节点建立通信连接
     *
     * @throws FtpException
     */
    private void connectToTargetNode() throws FtpException {
        // The previous connection was already closed in getAddr's finally block, so only the
        // reference is replaced here.
        conn = config.getConnector(ServerAddr);
    }

    /**
     * 获取目标节点的地址信息
     *
     * @return 目标节点地址信息
     * @throws FtpException
     */
    private String getTargetNodeAddr() throws FtpException {
        //步骤1：向服务器端的通信端口发起通信连接
        this.conn = config.getConnector();

        this.bean.setFileMsgFlag("001");

        conn.writeHead(this.bean);

        // The reply is read into a separate bean. The shared bean keeps its fields except the node
        // list, which is copied over.
        FileMsgBean bean = new FileMsgBean();
        conn.readHead(bean);

        this.bean.setNodeList(bean.getNodeList());

        return bean.getTargetNodeAddr();
    }

    /**
     * 关闭客户端Socket和本地文件
     */
    public void close() {
        // Each failure is only logged, so close() never throws and the file is still closed when
        // the connection close fails.
        if (conn != null) {
            try {
                conn.close();
            } catch (FtpException e) {
                log.info("nano:{}#连接关闭异常", bean.getNano(), e);
            }
        }
        if (esbFile != null) {
            try {
                esbFile.close();
            } catch (FtpException e) {
                log.info("nano:{}#文件关闭异常", bean.getNano(), e);
            }
        }
    }

    /**
     * Success means no error code or exactly "000000". Any other string, including an empty one,
     * counts as failure.
     */
    private boolean isSucc(FileMsgBean bean) {
        return bean.getErrCode() == null || "000000".equals(bean.getErrCode());
    }

    /**
     * 删除上传控制配置文件
     *
     * @param cfgFile
     */
    private void deleteCfgFile(String cfgFile) {
        // A missing file is a no-op. If the delete fails, the file is queued for removal at JVM
        // exit.
        File f = new File(cfgFile);
        if (f.exists()) {
            boolean delete = f.delete();
            if (!delete) {
                log.warn("nano:{}#删除上传控制配置文件失败,尝试在退出时删除#{}", bean.getNano(), cfgFile);
                f.deleteOnExit();
            }
        }
    }

    /**
     * 读取上传配置文件。
     *
     * @param file
     */
    private void loadCfgFile(String file) {
        // The resume file sits next to the file as path + ".wjcs". With no resume file, idx,
        // ServerAddr and remoteFile are left as they are.
        File cfg = new File(file + ".wjcs");
        if (!cfg.exists()) {
            return;
        }
        File f = new File(file);
        // A file modified after its resume file was written cannot be resumed, so the resume file
        // is deleted.
        if (f.lastModified() > cfg.lastModified()) {
            log.warn("nano:{}#待传输文件有更改，放弃续传。", bean.getNano());
            cfg.delete();
            return;
        }
        prop = new Properties();
        try {
            PropertiesTool.load(prop, cfg);
            // A missing key defaults to 0. A non-numeric value throws NumberFormatException, which
            // is not among the exceptions caught here.
            idx = Integer.parseInt(prop.getProperty("idx", "0"));
            int pieceNum = Integer.parseInt(prop.getProperty("pieceNum", "0"));
            this.ServerAddr = prop.getProperty("addr");
            remoteFile = prop.getProperty("file");
            String tran_code = prop.getProperty("tranCode");
            String md5 = prop.getProperty("md5");
            // ServerAddr has just been overwritten with the saved value. Resuming needs four
            // matches: the saved digest with this.md5, the transaction code, the saved address
            // with the current connection's "address:port", and the saved piece size with the
            // server's piece size. Any mismatch resets idx, ServerAddr and remoteFile and deletes
            // the file. conn must already be connected.
            if (!ObjectsTool.equals(this.md5, md5) || !ObjectsTool.equals(tranCode, tran_code) || !ObjectsTool.equals(ServerAddr, getSocketAddress(conn.getSocket())) || this.pieceNum != pieceNum) {
                log.info("nano:{}#文件或传输代码发生改变，放弃续传。", bean.getNano());
                idx = 0;
                ServerAddr = null;
                remoteFile = null;
                cfg.delete();
            }
        } catch (FileNotFoundException e) {
            log.error("nano:{}#找不到文件[{}]!", bean.getNano(), cfg);
        } catch (IOException e) {
            log.error("nano:{}#", bean.getNano(), e);
        }
    }

    /**
     * 读取配置文件，返回曾经设置的远程文件。
     *
     * @param file
     * @return
     */
    private String getRemoteFileFromWjcs(String file) {
        // Uses the same freshness rule as loadCfgFile but never deletes anything. It returns null
        // when the file is missing, stale, or has no "file" key.
        File cfg = new File(file + ".wjcs");
        if (!cfg.exists()) {
            return null;
        }
        File f = new File(file);
        if (f.lastModified() > cfg.lastModified()) {
            log.warn("待传输文件有更改，放弃续传。");
            return null;
        }

        String remoteFile = null;
        Properties prop = new Properties();
        try {
            PropertiesTool.load(prop, cfg);
            remoteFile = prop.getProperty("file");
        } catch (FileNotFoundException e) {
            log.error("找不到文件[{}]!", cfg);
        } catch (IOException e) {
            log.error("", e);
        }
        return remoteFile;
    }

    /**
     * 递归遍历文件
     *
     * @param file
     * @return fileList
     */
    private List<File> getFileList(File file) {
        // Collects files depth-first. Directories themselves are not added, only their contents.
        List<File> fileList = new ArrayList<File>();
        for (int i = 0; i < file.listFiles().length; i++) {
            File tempFile = file.listFiles()[i];
            if (tempFile.isDirectory()) {
                fileList.addAll(getFileList(tempFile));
            } else {
                fileList.add(tempFile);
            }
        }
        return fileList;
    }

    /**
     * 保存上传控制配置。
     *
     * @param file
     */
    private void saveCfgFile(String file) {
        // Overwrites the whole resume file each time. The reused prop keeps any loaded keys that
        // are not set again here.
        File cfg = new File(file + ".wjcs");
        try {
            if (null == prop) {
                prop = new Properties();
            }
            // These keys are exactly what loadCfgFile reads back and compares: pieceNum, idx,
            // tranCode, addr, md5 and file.
            prop.put("pieceNum", String.valueOf(this.pieceNum));
            prop.put("idx", String.valueOf(this.idx));
            prop.put("tranCode", String.valueOf(this.tranCode));
            prop.put("addr", this.getSocketAddress(conn.getSocket()));
            prop.put("md5", this.md5);
            prop.put("file", this.remoteFile);
            try (FileOutputStream fos = new FileOutputStream(cfg)) {
                prop.store(fos, "breakpoint config");
                fos.flush();
            }
        } catch (IOException e) {
            log.error("保存文件[" + cfg + "]出错!", e);
        }
    }

    /**
     * 设置FTP压缩模式
     */
    public void setCompressFlag() {
        // Only changes the bean, so it must be called before the upload for its heads to carry the
        // value.
        this.bean.setCompressFlag("default");
    }

    /**
     * 设置FTP入库文件重命名模式
     *
     * @param fileRenameCtrl
     */
    public void setFileRenameCtrl(String fileRenameCtrl) {
        // Like setCompressFlag, this takes effect only if called before the upload starts.
        this.bean.setFileRenameCtrl(fileRenameCtrl);

    }

    private String getSocketAddress(Socket socket) {
        // Forms "address:port" of the remote end. This same form is saved as "addr" and compared
        // on reload.
        return socket.getInetAddress().getHostAddress() + ":" + socket.getPort();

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

    ///////////////for large file///////////////////////////////

    /**
     * 上传大文件，同时可以向调用方返回结果。
     *
     * @param report
     * @return 上传后的文件在远端存储的文件名(含远端保存路径)
     * @throws FtpException
     */
    public String doLargePutFile(FtpPutReport report) throws FtpException {
        // Same preparation as doPutFile. The timing markers use the same names, so reports do not
        // tell the two paths apart.
        CapabilityDebugHelper.markCurrTime("doPutFileBegin");

        this.bean.setSysname(this.sysname);
        this.bean.setTranCode(this.tranCode);
        String clientNodelistVersion = config.getNodelistVersion2();
        bean.setClientNodelistVersion(clientNodelistVersion);

        //返回标志，表示一个分片上传结束
        bean.setLastPiece(false);
        try {
            return doLargePutFileDef(report);
        } finally {
            CapabilityDebugHelper.markCurrTime("doPutFileEnd");
        }

    }

    /**
     * 在此并没有去判断配置文件里面开启的模式是不是大文件的模式,调用此方法则一定是该文件是要使用大文件方法上传
     *
     * @param report
     * @return
     * @throws FtpException
     */
    private String doLargePutFileDef(FtpPutReport report) throws FtpException {

        // In the large path, resume position comes from the server's file index, and file changes
        // are detected by modification time rather than by an upfront MD5.
        this.report = report;

        // 创建文件管理对象
        File file = new File(localFileName);

        // The modification time of the original file stands in for the MD5 check. It is compared
        // at the last piece and saved as "modidyTime".
        Long startTime = file.lastModified();

        // Only the login credentials are encrypted here. The digest is computed later on a
        // background thread.
        if (FtpClientConfig.isUseSA()) {
            // 如果使用密码平台：
            // 1、MD5：使用本地节点密钥加密算法 本地->本地
            // 2、UID：使用对方节点密钥加密算法 本地->接收节点
            try {
                byte[] pass = SAHelper.encryptC(this.bean.getUid().getBytes(), config.getLocalNode(), config.getDestNode());
                this.bean.setPasswd(new String(pass));
                this.bean.setSaNodeId(config.getLocalNode());
            } catch (Exception saException) {
                throw new FtpException(FtpErrCode.SAError);
            }
        }

        if (!file.exists()) {
            throw new FtpException(FtpErrCode.FileNotFoundError);
        }

        if (remoteFileName.endsWith(File.separator)) {
            log.error("远程文件名称不合法，使用本地文件名！");
            this.remoteFileName = file.getName();
            this.bean.setFileName(this.remoteFileName);
            this.bean.setTarFileName(this.remoteFileName);
        }

        this.bean.setClientFileName(localFileName);

        // 如果传输文件需要进行压缩，则对上传文件进行相应的压缩，包括保密和非保密；
        // 然后对压缩后的文件进行保密传输
        if (CFG == 2 || CFG == 3) {
            localFileName = localFileName + ".wjcs" + ".zip";
        }

        if (null == ServerAddr) {
            getAddr();
        }

        //步骤2：向服务器端的目标传输地址重新发起通信连接
        CapabilityDebugHelper.markCurrTime("connToBegin");
        connectToTargetNode();
        CapabilityDebugHelper.markCurrTime("connToEnd");
        report.setSussConnect(true);

        // 创建实际要传输的文件管理对象
        esbFile = new EsbFile(this.bean.getClientFileName(), 2);
        this.bean.setFileSize(esbFile.getSize());

        // 设置断点续传标志
        String remoteFileFromWjcs = this.getRemoteFileFromWjcs(localFileName);
        this.bean.setLastRemoteFileName(remoteFileFromWjcs);

        if (CFG == 1 || CFG == 3) {
            this.bean.setScrtFlag(true);
        }

        this.doAuth();

        report.setNano(this.bean.getNano());

        this.remoteFileSize = this.bean.getRemoteFileSize();

        report.setAuth(BooleanTool.toBoolean(this.bean.isAuthFlag()));

        this.checkAuth();

        // 上传文件之前清空以下数据
        this.bean.setNodeList(null);
        this.bean.setLastRemoteFileName(null);
        this.bean.setServerApiVersion(null);
        this.bean.setClientNodelistVersion(null);
        this.bean.setServerNodelistVersion(null);
        this.bean.setRemoteFileSize(null);

        log.debug("nano:{}#开始上传文件{}", this.bean.getNano(), this.bean.getFileName());

        // Both values come from the authentication reply. idx is the server's count of pieces it
        // already holds.
        pieceNum = this.bean.getPieceNum();
        idx = this.bean.getFileIndex();

        // For example, a size of 100000 with pieceNum 15360 gives ceil(6.51) = 7. A server index
        // of 7 means the file is complete, so the upload restarts from 0.
        double totalNum = Math.ceil((double) this.bean.getFileSize() / this.bean.getPieceNum());

        if (idx == totalNum) {
            idx = 0;
        }

        // This check can only reset idx to 0 on a mismatch. It never reads idx from the file, so
        // the server's value is kept otherwise.
        this.loadLargeCfgFile(localFileName);

        if (CFG == 2 || CFG == 3) {
            this.loadLargeCfgFile(this.bean.getClientFileName());
        }

        String md5a = this.md5;

        if (CFG == 2 || CFG == 3) {
            if (esbFile.getSize() <= pieceNum) {
                if (log.isWarnEnabled()) {
                    log.warn("文件大小小于一个分片不压缩。");
                }
                this.localFileName = this.bean.getClientFileName();
            } else {
                esbFile = new EsbFile(localFileName, 2);

                // Recomputed on the zip's size. A complete index or a missing zip both force a
                // restart, since there would be nothing to resume from.
                totalNum = Math.ceil((double) esbFile.getSize() / this.bean.getPieceNum());

                log.error("====================" + totalNum);

                if ((idx == totalNum) || (!(new File(localFileName)).exists())) {
                    idx = 0;
                }

                if (idx == 0) {
                    EsbFile.zipFile(this.bean.getClientFileName());
                } else {
                    if (log.isWarnEnabled()) {
                        log.warn("断点续传，不重新压缩。");
                    }
                }
                this.bean.setZipFlag(true);
                // 使用压缩文件修改时间
                startTime = new File(localFileName).lastModified();
            }
        }

        if (idx == 0) {
            this.remoteFile = this.bean.getFileName();
        } else {
            this.bean.setFileName(remoteFile);
        }

        // Hashes the file being sent, zip or original, while the pieces go out. The thread is not
        // joined, and its result is taken only if it is ready at the last piece.
        MD5Thread md5Thread = new MD5Thread(localFileName, config);
        //启动线程用来异步计算MD5
        (new Thread(md5Thread)).start();

        // 设置索引值,分片时的偏移量
        this.bean.setOffset((long) this.pieceNum * idx);
        this.bean.setFileIndex(idx);
        this.esbFile.openForRead(this.bean.getOffset());

        boolean isFirst = true;
        if (this.esbFile.getSize() > this.pieceNum) {
        }

        this.bean.setFileIndex(idx);
        do {

            if (forTest) {
                ThreadSleepUtil.sleepSecondIngoreEx(sleepSeconds);
            }

            // 设置文件上传时的报文标识
            this.bean.setFileMsgFlag("205");

            // 记录读取的次数
            this.bean.addFileIndex();

            // 每次发送读取最大的XMLDATA
            this.esbFile.read(this.bean);

            // 处理最后一个分片
            if (this.bean.isLastPiece()) {
                File endFile = new File(localFileName);
                Long endTime = endFile.lastModified();
                if (!endTime.equals(startTime)) {
                    if (log.isErrorEnabled()) {
                        log.error("开始传输时文件不匹配，传输失败!");
                    }
                    throw new FtpException(FtpErrCode.FileCheckError);
                }

                // 异步MD5尚未算出时不发送MD5
                if (md5Thread.getMD5() == null) {
                    this.bean.setMd5Fin(false);
                    if (md5Thread.getFlag() == 1) {
                        throw new FtpException(FtpErrCode.SAError);
                    }
                    log.info("===md5计算超时，使用文件大小===");
                } else {
                    this.bean.setMd5Fin(true);
                    this.bean.setMd5(md5Thread.getMD5());
                    // The raw digest is kept in the field before the bean's copy is replaced by
                    // its encrypted form.
                    this.md5 = md5Thread.getMD5();
                    String md5 = this.bean.getMd5();
                    String md5s = md5;
                    byte[] md5b = md5.getBytes();
                    byte[] md5sb = null;
                    if (FtpClientConfig.isUseSA()) {
                        if (log.isDebugEnabled()) {
                            log.debug("调用密码平台加密MD5...");
                        }
                        // 对MD5码进行加密，传给服务器，由服务器做解密处理。
                        try {
                            md5sb = SAHelper.encryptC(md5b, config.getLocalNode(), config.getDestNode());
                            md5s = new String(md5sb);
                        } catch (Exception e) {
                            if (log.isErrorEnabled()) {
                                log.error("调用密码平台加密MD5出错!", e);
                            }
                            throw new FtpException(FtpErrCode.SAError);
                        }

                    } else {
                        // Same 24-byte K|K|K key build as the normal path. A DES key longer than 8
                        // bytes makes the copy at offset 16 throw.
                        byte[] deskey3 = new byte[24];
                        System.arraycopy(this.bean.getDesKey(), 0, deskey3, 0, this.bean.getDesKey().length);
                        System.arraycopy(this.bean.getDesKey(), 0, deskey3, 8, this.bean.getDesKey().length);
                        System.arraycopy(this.bean.getDesKey(), 0, deskey3, 16, this.bean.getDesKey().length);
                        byte[] ed = Des.encrypt3DES(md5b, deskey3);
                        md5s = ScrtUtil.encodeBase64(ed);
                    }
                    this.bean.setMd5(md5s);
                }
            }

            // 清空上次的错误
            this.bean.setErrCode(null);

            this.bean.setTarFileName(this.bean.getFileName());

            // The resume file is saved and the head is written once, before the first piece. Later
            // passes send content only.
            if (isFirst) {
                saveCfgFile(localFileName, startTime);
                this.conn.writeHead(this.bean);

                isFirst = false;
            }

            if (FtpClientConfig.isUseSA()) {
                conn.writeLargeContSA(this.bean, false, config.getLocalNode(), config.getDestNode());
            } else {
                this.conn.writeLargeFileContent(this.bean);
            }

            // Only the last piece gets a reply. For earlier pieces errCode was just cleared to
            // null, so isSucc passes and only the final reply can fail the upload.
            if (this.bean.isLastPiece()) {
                this.conn.readHead(this.bean);
            }

            if (!isSucc(this.bean)) {
                report.setSussPutFile(false);
                throw new FtpException(this.bean.getErrCode(), this.bean.getFileRetMsg());
            }
            log.error("nano:{}#上传文件[{}]-第[{}]分片成功", this.bean.getNano(), this.bean.getClientFileName(), this.bean.getFileIndex());
            // The large path does not save idx. A later resume relies on the file index the server
            // reports during authentication.
            this.idx++;

        } while (!BooleanTool.toBoolean(this.bean.isLastPiece()));

        log.info("nano:{}#最后一个分片处理结束", this.bean.getNano());
        // 文件上传结束
        this.esbFile.close();

        // 删除断点文件
        this.deleteCfgFile(localFileName + ".wjcs");
        if (this.bean.isZipFlag()) {
            boolean b = new File(localFileName).delete();
            if (!b && log.isDebugEnabled()) {
                log.debug("压缩文件删除失败！");
            }
        }

        if (!isSucc(this.bean)) {
            report.setSussPutFile(false);
            report.setErrMsg(this.bean.getFileRetMsg());
            throw new FtpException(this.bean.getErrCode(), this.bean.getFileRetMsg());
        }
        report.setSussPutFile(true);
        log.debug("nano:{}#文件上传结束", this.bean.getNano());

        return this.bean.getFileName();

    }

    /**
     * 读取上传配置文件。
     *
     * @param file
     */
    private void loadLargeCfgFile(String file) {
        // Differs from loadCfgFile in two ways. It compares the saved "modidyTime" with the file's
        // current modification time as strings instead of comparing digests, and it reads no idx.
        File cfg = new File(file + ".wjcs");
        if (!cfg.exists()) {
            return;
        }
        File f = new File(file);
        if (f.lastModified() > cfg.lastModified()) {
            log.warn("nano:{}#待传输文件有更改，放弃续传。", bean.getNano());
            cfg.delete();
            return;
        }
        prop = new Properties();
        try {
            PropertiesTool.load(prop, cfg);
            int pieceNum = Integer.parseInt(prop.getProperty("pieceNum", "0"));
            this.ServerAddr = prop.getProperty("addr");
            remoteFile = prop.getProperty("file");
            String tran_code = prop.getProperty("tranCode");
            String modifyTime = prop.getProperty("modidyTime");
            log.error("=====================" + modifyTime + "===" + String.valueOf(f.lastModified()));
            log.error("=====================" + tranCode + "===" + tran_code);
            log.error("=====================" + ServerAddr + "===" + getSocketAddress(conn.getSocket()));
            log.error("=====================" + this.pieceNum + "===" + pieceNum);
            log.error("=====================" + remoteFile);
            // The saved time must equal String.valueOf(f.lastModified()) exactly. When compressed,
            // f is the zip, or the original file on the second call. Any mismatch resets
            // ServerAddr, remoteFile and idx and deletes the file.
            if (!ObjectsTool.equals(modifyTime, String.valueOf(f.lastModified())) || !ObjectsTool.equals(tranCode, tran_code) || !ObjectsTool.equals(ServerAddr, getSocketAddress(conn.getSocket())) || this.pieceNum != pieceNum) {
                log.info("nano:{}#文件或传输代码发生改变，放弃续传。", bean.getNano());
                this.ServerAddr = null;
                this.remoteFile = null;
                idx = 0;
                cfg.delete();
            }

        } catch (FileNotFoundException e) {
            log.error("nano:{}#找不到文件[{}]!", bean.getNano(), cfg);
        } catch (IOException e) {
            log.error("nano:{}#", bean.getNano(), e);
        }
    }

    /**
     * 保存上传控制配置。
     *
     * @param file
     */
    private void saveCfgFile(String file, Long startTime) {
        // Large-path overload. It writes pieceNum, tranCode, addr, "modidyTime" and file, but not
        // idx or md5. The key "modidyTime" must stay identical to the one loadLargeCfgFile reads.
        File cfg = new File(file + ".wjcs");
        try {
            if (null == prop) {
                prop = new Properties();
            }
            prop.put("pieceNum", String.valueOf(this.pieceNum));
            prop.put("tranCode", String.valueOf(this.tranCode));
            prop.put("addr", this.getSocketAddress(conn.getSocket()));
            prop.put("modidyTime", String.valueOf(startTime));
            prop.put("file", this.remoteFile);
            try (FileOutputStream fos = new FileOutputStream(cfg)) {
                prop.store(fos, "breakpoint config");
                fos.flush();
            }
        } catch (IOException e) {
            log.error("保存文件[" + cfg + "]出错!", e);
        }
    }

}
