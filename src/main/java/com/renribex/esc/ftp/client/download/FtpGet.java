/*
 * Downloads a remote file to a local path through a socket conversation of DTOs. connect (retried
 * with growing timeouts) reads an InitDto that supplies nano and seq, auth sends the credentials
 * and the local resume offset, and reConnectCheck may move the session to a node the server names.
 * getFile then requests data pieces from the current position until a response is marked end or
 * last chunk. Local state (position, size, version, saved properties) lives in an EscFile, which
 * lets a later run resume. With pieceFlag a writer thread drains a queue of received chunks while
 * the main thread keeps requesting; outcomes go into a FtpGetReport.
 */
package com.renribex.esc.ftp.client.download;

import com.renribex.esb.ftp.common.error.FtpErrCode;
import com.renribex.esb.ftp.common.error.FtpException;
import com.renribex.esb.ftp.common.scrt.Des;
import com.renribex.esb.ftp.utils.MD5Util;
import com.renribex.esb.ftp.utils.NetUtil;
import com.renribex.esb.ftp.utils.ThreadSleepUtil;
import com.renribex.esc.ftp.client.BaseFtp;
import com.renribex.esc.ftp.client.FtpClientConfig;
import com.renribex.esc.ftp.client.file.EscFile;
import com.renribex.esc.ftp.client.ftp.FtpBack;
import com.renribex.esc.ftp.client.ftp.FtpParam;
import com.renribex.esc.ftp.client.helper.DesKeyHelper;
import com.renribex.esc.ftp.client.helper.NetworkSpeedCtrlHelper;
import com.renribex.esc.ftp.client.helper.PasswordHelper;
import com.renribex.esc.ftp.client.report.FtpGetReport;
import com.renribex.esc.ftp.comm.chunk.ChunkConfig;
import com.renribex.esc.ftp.comm.constant.SysConst;
import com.renribex.esc.ftp.comm.dto.FileDownloadAuthReqDto;
import com.renribex.esc.ftp.comm.dto.FileDownloadAuthRspDto;
import com.renribex.esc.ftp.comm.dto.FileDownloadDataReqDto;
import com.renribex.esc.ftp.comm.dto.FileDownloadDataRspDto;
import com.renribex.esc.ftp.comm.dto.InitDto;
import com.renribex.esc.ftp.comm.helper.DtoStreamChunkHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description:文件下载
 */
public class FtpGet extends BaseFtp {

    private static final Logger log = LoggerFactory.getLogger(FtpGet.class);
    public static boolean forTest = false;

    public static int sleepSeconds = 5;

    private String sysname;

    private String tranCode;

    /**
     * 服务器端文件绝对路径
     */
    private String remoteFileName;

    /**
     * 本地文件绝对路径
     */
    private String localFileName;

    /**
     * 目标系统
     */
    private String targetSysname;

    /**
     * 目标文件名
     */
    private String targetFileName;

    private String vsysmap;

    /**
     * 是否启动传输加密
     */
    private boolean scrtFlag;

    /**
     * 压缩方式: "gzip"
     */
    private String compressMode;

    private String mountNodeName;

    private String lastRemoteFileName;

    /**
     * 是否在同一个客户端
     */
    private boolean pack;

    /**
     * 是否流水线传输文件
     */
    private boolean pieceFlag;

    private long fileSize;

    /**
     * Byte offset that the next data request starts from. It is loaded from the saved file
     * properties, may be reset by openForWrite or cleanContentForWrite, and grows with each chunk.
     */
    private long position;

    private String md5;

    /**
     * Created in check() and closed and nulled in close(). In pipelined mode the writer thread
     * also writes through it.
     */
    private EscFile escFile;

    private FtpClientConfig config;

    private Properties prop;

    private FtpGetReport report;

    /**
     * Replaced on every connect or reconnect; in and out are rebound to the new socket each time.
     */
    private Socket socket;
    private InputStream in;
    private OutputStream out;

    //交互dto
    private InitDto initDto;
    private FileDownloadAuthReqDto authReqDto;
    /**
     * Stays null until the first auth response arrives, which is why updateConfig returns early
     * before that point.
     */
    private FileDownloadAuthRspDto authRspDto;
    private FileDownloadDataReqDto dataReqDto;
    private FileDownloadDataRspDto dataRspDto;

    /**
     * Taken from the InitDto of the latest connection; used in logs, exceptions, the report and
     * escFile.
     */
    private long nano;

    /**
     * Per-connection value from the InitDto, combined with the password MD5 both for the auth
     * password and for the decryption key.
     */
    private String seq;

    /**
     * Pause before each data request. The server sets it in auth and in every data response, and
     * the loop raises it to NetworkSpeedCtrlHelper's value.
     */
    private int sleepTime;

    /**
     * Piece number sent with the next data request: the server's value, capped by
     * NetworkSpeedCtrlHelper.getPieceNum().
     */
    private int nextPieceNum = SysConst.DefPieceNum;

    /**
     * MD5 from the final data response, handed to escFile.finish.
     */
    private String fileMd5;

    /**
     * Result of a download: true only when the last response read carried isLastChunk.
     */
    private boolean targetReturn = false;

    /**
     * Derived once, on first use, from the password MD5 and seq; both the receive loop and the
     * writer thread read and may set it.
     */
    private byte[] desKey;

    /**
     * connect() overwrites this with config.getConnectTimeout(); connect2 reuses whatever value is
     * current. Attempt i waits i times this value, so an interval of 3000 with 3 retries gives
     * 3000, 6000 and 9000.
     */
    private int timeOutInterval = SysConst.DefConnectTimeOutInterval;

    private int timeOutRetryCount = SysConst.DefConnectTimeOutRetryCount;

    private int currTimeOut;

    /**
     * Unbounded hand-off from the receive loop to the writer thread; each entry carries its own
     * decrypt, decompress and last flags.
     */
    private BlockingQueue<FileContent> fileContQueue = new LinkedBlockingDeque<FileContent>();

    /**
     * Failure caught by the writer thread; getFile checks it after join and rethrows it.
     */
    private Exception ex;

    private boolean writeFlag = true;

    private WriteContentThread writeContent;

    /**
     * Start of the transfer, the base for the elapsed-time limit in getFile.
     */
    private long startTime = 0;

    /**
     * Forwarded to the server in the auth request; it must be set before initAuth runs.
     */
    private boolean renameFlag = false;

    /**
     * Leaves tranCode and compressMode null and pieceFlag false.
     */
    private FtpGet(String remoteFile, String localFile, boolean scrtFlag, FtpClientConfig config) throws FtpException {
        this.config = config;
        remoteFileName = remoteFile;
        localFileName = localFile;
        this.scrtFlag = scrtFlag;
        initThreadPool(config.getAsyncPool());
    }

    public FtpGet(String remoteFileName, String localFileName, String tranCode, FtpClientConfig config) {
        // Plain transfer with encryption, compression and pipelining all off.
        this(remoteFileName, localFileName, tranCode, false, false, false, config);
        initThreadPool(config.getAsyncPool());
    }

    public FtpGet(String remoteFileName, String localFileName, String tranCode, boolean scrtFlag, boolean compressFlag,
                  boolean pieceFlag, FtpClientConfig config) {
        this.remoteFileName = remoteFileName;
        this.localFileName = localFileName;
        this.tranCode = tranCode;
        this.scrtFlag = scrtFlag;
        this.pieceFlag = pieceFlag;
        // gzip is the only compression mode these constructors select.
        if (compressFlag) {
            this.compressMode = "gzip";
        }
        this.config = config;
        initThreadPool(config.getAsyncPool());
    }

    public FtpGet(String remoteFileName, String localFileName, String tranCode, int mode, FtpClientConfig config) {
        boolean scrtFlag = false;
        boolean compressFlag = false;
        boolean pieceFlag = false;
        // mode works like a bit set: 1 turns on scrtFlag, 2 compression and 4 pieceFlag. For
        // example, 6 = 2 + 4 gives gzip with pipelining. Values outside 0..7 match no branch and
        // leave all three off.
        if (mode == 0) {

        }
        else if (mode == 1) {
            scrtFlag = true;
        }
        else if (mode == 2) {
            compressFlag = true;
        }
        else if (mode == 3) {
            scrtFlag = true;
            compressFlag = true;
        }
        else if (mode == 4) {
            pieceFlag = true;
        }
        else if (mode == 5) {
            scrtFlag = true;
            pieceFlag = true;
        }
        else if (mode == 6) {
            compressFlag = true;
            pieceFlag = true;
        }
        else if (mode == 7) {
            scrtFlag = true;
            compressFlag = true;
            pieceFlag = true;
        }
        this.tranCode = tranCode;
        this.localFileName = localFileName;
        this.remoteFileName = remoteFileName;
        this.scrtFlag = scrtFlag;
        if (compressFlag) {
            this.compressMode = "gzip";
        }

        this.pieceFlag = pieceFlag;
        this.config = config;
        initThreadPool(config.getAsyncPool());
    }

    /**
     * 检查本地文件目录情况、文件属性、状态
     *
     * @throws IOException
     * @throws FtpException
     */
    private void check() throws IOException, FtpException {
        // Loads the local file's saved properties, so position resumes from the offset recorded by
        // an earlier attempt.
        escFile = new EscFile(localFileName);
        escFile.loadFileProperties();
        position = escFile.getPropPosition();
    }

    /**
     * 初始化auth请求信息
     *
     * @throws IOException
     * @throws FtpException
     */
    private void initAuth() throws IOException, FtpException {
        authReqDto = new FileDownloadAuthReqDto();
        authReqDto.setTags(String.valueOf(1811281910L));
        authReqDto.setApiVersion(config.getApiVersion());
        authReqDto.setUid(config.getUid());
        // The password sent is derived from the stored MD5 and the seq of the current connection.
        // This is why initAuth must follow connect, and why it is rebuilt after a reconnect.
        authReqDto.setPasswd(PasswordHelper.convert(config.getPasswdMd5(), seq));
        authReqDto.setSysname(sysname);
        authReqDto.setFileName(remoteFileName);
        authReqDto.setClientFileName(localFileName);
        authReqDto.setTranCode(tranCode);
        authReqDto.setClientNodelistVersion(config.getNodelistVersion2());
        authReqDto.setVsysmap(vsysmap);
        authReqDto.setTargetSysname(targetSysname);
        authReqDto.setTargetFileName(targetFileName);
        authReqDto.setMountNodeName(mountNodeName);
        authReqDto.setCompressMode(compressMode);
        authReqDto.setByClient(byClient);
        authReqDto.setClientIp(config.getClientIp());
        // Reports the local resume offset to the server.
        authReqDto.setPropPosition(position);
        authReqDto.setRenameFlag(renameFlag);
    }


    /**
     * 开始下载文件
     *
     * @return
     * @throws IOException
     * @throws FtpException
     */
    public boolean doGetFile() throws IOException, FtpException {
        // A timeout of 0 turns the time limit off, because getFile checks it only when it is
        // positive.
        return doGetFile(true, new FtpGetReport(), 0L);
    }

    /**
     * 开始下载文件
     *
     * @return
     * @throws IOException
     * @throws FtpException
     */
    public boolean doGetFile(long timeout) throws IOException, FtpException {
        startTime = System.currentTimeMillis();
        // The timeout is given in seconds and converted to milliseconds, so 30 becomes 30000.
        return doGetFile(true, new FtpGetReport(), timeout * 1000L);
    }

    /**
     * 开始下载文件
     *
     * @return
     * @throws IOException
     * @throws FtpException
     */
    public boolean doGetFile(long timeout, boolean renameFlag) throws IOException, FtpException {
        this.renameFlag = renameFlag;
        return doGetFile(timeout);
    }

    /**
     * 开始下载文件
     *
     * @param ifUpateNodeList
     * @return
     * @throws IOException
     * @throws FtpException
     */
    public boolean doGetFile(boolean ifUpateNodeList, FtpGetReport report, long timeout) throws FtpException {
        this.report = report;
        startTime = System.currentTimeMillis();
        try {
            // The order of these calls matters. check creates escFile, which connect uses for
            // setNano; connect obtains the seq that initAuth needs; and auth must fill authRspDto
            // before reConnectCheck reads it.
            check();
            connect();
            report.setSussConnect(true);
            initAuth();
            auth();
            reConnectCheck();
            report.setAuth(true);
            boolean fileExists = authRspDto.isFileExists();
            report.setFileExists(fileExists);
            // Merges the node list, its version and vsysmap from the auth response into the shared
            // config.
            updateConfig();

            // A missing remote file returns false at once. The finally block still closes
            // everything, and no end marker is sent.
            if (!fileExists) {
                log.warn("nano:{}#文件不存在!#ipPort:{}:{}", nano, config.getServerIp(), config.getPort());
                report.setSussGetFile(false);
                return false;
            }else {
                getFile(timeout);
                escFile.finish(fileMd5);
            }
            // Tells the server the client has finished, after the local file has been finalised
            // with the server's MD5.
            report();
        }
        catch (IOException e) {
            log.error("IOException err", e);
            targetReturn = false;
            report.setErrCode(FtpErrCode.SocketIOError);
            report.setErrMsg(e.getMessage());
        }
        catch (FtpException e) {
            log.debug("nano:{}#下载失败#errCode:{},errMsg:{}", e.getNano(), e.getCode(), e.getMessage(), e);
            report.setErrCode(e.getCode());
            report.setErrMsg(e.getMessage());
            throw e;
        }
        finally {
            // Runs on every path. It releases the socket and escFile and interrupts a
            // still-running writer, then refreshes the config; that refresh is skipped if no auth
            // response was ever read.
            close();
            updateConfig();
        }
        report.setSussGetFile(targetReturn);
        return targetReturn;
    }

    /**
     * 检查是否有必要重新建立连接。
     *
     * @throws IOException
     * @throws FtpException
     */
    private void reConnectCheck() throws IOException, FtpException {
        String targetAddr = authRspDto.getTargetNodeAddr();
        // A null target or the value "1" means the current connection is kept.
        if (null == targetAddr || "1".equals(targetAddr)) {
            return;
        }
        try {
            socket.close();
        }
        catch (Exception e) {

        }
        // The target is read as host:port. The first part is trimmed and the second is parsed as
        // the port.
        String[] ippt = targetAddr.split(":");
        String ip = ippt[0].trim();
        int port = Integer.parseInt(ippt[1]);
        // Closed here because the repeated auth reopens it through openForWrite and recomputes
        // position.
        escFile.close();
        connect2(ip, port);
        report.setNano(nano);
        report.setSussConnect(true);
        // A new connection brings a new seq, so the auth request is rebuilt and sent again to the
        // new node.
        initAuth();
        auth();
    }

    private void connect2(String ip, int port) throws IOException, FtpException {
        log.info("开始重新建立传输连接{}:{}", ip, port);
        // Same retry scheme as connect(), but aimed at the address the server supplied.
        for (int i = 1; i <= timeOutRetryCount; i++) {
            try {
                currTimeOut = i * timeOutInterval;
                connect2(currTimeOut, ip, port);
                break;
            }
            catch (IOException e) {
                log.debug("nano:{}#connect failed#addr:{}:{}#超时次数:{}, 时间:{}", nano, ip, port, i, currTimeOut, e);
                if (i == timeOutRetryCount) {
                    throw e;
                }
            }
        }
        in = socket.getInputStream();
        out = socket.getOutputStream();
        initDto = readDtoAndCheck(socket, in, InitDto.class);
        nano = initDto.getNano();
        seq = initDto.getSeq();

        escFile.setNano(nano);
        // Records the node actually serving the file in the file properties.
        escFile.setPropAddr(ip + ":" + port);
    }

    /**
     * 建立连接
     *
     * @throws IOException
     * @throws FtpException
     */
    private void connect2(int timeout, String ip, int port) throws IOException, FtpException {
        socket = new Socket();
        SocketAddress socketAddress = new InetSocketAddress(ip, port);
        socket.connect(socketAddress, timeout);
    }

    /**
     * 客户端IP地址校验
     *
     * @throws FtpException
     */
    private void ipCheck() throws FtpException {
        String clientIp = config.getClientIp();
        // An empty client IP fails in the same way as an IP that is not local; both raise
        // FTSE2515.
        if (StringUtils.isNotEmpty(clientIp)) {
            if (NetUtil.checkLocalIp(clientIp)) {
                log.debug("客户端IP地址校验成功，IP：{}", clientIp);
            }
            else {
                log.debug("客户端IP地址校验失败，IP：{}", clientIp);
                throw new FtpException("FTSE2515", "客户端IP地址校验失败，IP：" + clientIp);
            }
        }
        else {
            log.debug("客户端IP地址校验失败，IP：{}", clientIp);
            throw new FtpException("FTSE2515", "客户端IP地址校验失败，IP：" + clientIp);
        }
    }

    /**
     * 上报
     *
     * @throws IOException
     */
    private void report() throws IOException {
        // An empty data request whose chunk config is marked both end and last chunk; it ends the
        // session from the client side.
        FileDownloadDataReqDto dataReqDto = new FileDownloadDataReqDto();
        ChunkConfig chunkConfig = new ChunkConfig();
        chunkConfig.setLastChunk(true);
        chunkConfig.setEnd(true);
        DtoStreamChunkHelper.writeAndFlushDto(out, dataReqDto, chunkConfig);
    }

    /**
     * 更新配置
     *
     * @throws FtpException
     */
    private void updateConfig() throws FtpException {
        if (authRspDto == null) {
            return;
        }
        config.updateConfig(authRspDto.getNodeList(),
                authRspDto.getServerNodelistVersion(),
                authRspDto.getVsysmap());
    }

    /**
     * 建立连接
     *
     * @throws IOException
     * @throws FtpException
     */
    private void connect() throws IOException, FtpException {
        log.info("开始建立传输连接{}:{}", config.getServerIp(), config.getPort());
        timeOutInterval = config.getConnectTimeout();
        // Each attempt opens a fresh socket. Only the final attempt's IOException escapes; earlier
        // ones are just logged.
        for (int i = 1; i <= timeOutRetryCount; i++) {

            try {
                currTimeOut = i * timeOutInterval;
                connect(currTimeOut);
                break;
            }
            catch (IOException e) {
                log.debug("nano:{}#connect failed#addr:{}:{}#超时次数:{}, 时间:{}", nano, config.getServerIp(), config.getPort(), i, currTimeOut, e);
                if (i == timeOutRetryCount) {
                    throw e;
                }
            }
        }

        in = socket.getInputStream();
        out = socket.getOutputStream();
        // The server speaks first: the InitDto must be read before any request is written.
        initDto = readDtoAndCheck(socket, in, InitDto.class);
        nano = initDto.getNano();
        seq = initDto.getSeq();
        escFile.setNano(nano);
    }

    /**
     * 建立连接
     *
     * @throws IOException
     * @throws FtpException
     */
    private void connect(int timeout) throws IOException, FtpException {
        socket = new Socket();
        SocketAddress socketAddress = new InetSocketAddress(config.getServerIp(), config.getPort());
        socket.connect(socketAddress, timeout);
    }


    /**
     * 执行认证
     *
     * @throws IOException
     * @throws FtpException
     */
    private void auth() throws IOException, FtpException {
        // Writes the request and blocks for the reply. A refused auth is raised with the server's
        // error code, nano and message.
        DtoStreamChunkHelper.writeAndFlushDto(out, authReqDto);
        authRspDto = readDtoAndCheck(socket, in, FileDownloadAuthRspDto.class);
        if (!authRspDto.isAuth()) {
            throw new FtpException(authRspDto.getErrCode(), authRspDto.getNano(), authRspDto.getErrMsg());
        }
        nextPieceNum = authRspDto.getPieceNum();
        sleepTime = authRspDto.getSleepTime();
        pack = authRspDto.isPack();

        // openForWrite may adjust the requested offset, and the adjusted value is the one used
        // from here on.
        position = escFile.openForWrite(position);

        //如果是断点下载
        if (position > 0) {
            // Resume is allowed only if the MD5 of the local temp file equals the server's tmpMd5.
            // On a match the write state is rebuilt from position; otherwise the content is
            // cleared and position restarts from the value cleanContentForWrite returns.
            String tmpFileMd5 = MD5Util.md5(new File(escFile.getTmpFileName()));
            if (tmpFileMd5.equals(authRspDto.getTmpMd5())) {
                escFile.reMd5ForWrite(position);
            }
            else {
                log.info("nano:{}#flowNo:{}#文件内容不一致,重新下载", nano);
                position = escFile.cleanContentForWrite();
            }
        }
        else {
            position = escFile.cleanContentForWrite();
        }
        escFile.setPropFileSize(authRspDto.getFileSize());
        escFile.setPropFileVersion(authRspDto.getFileVersion());
    }

    /**
     * 流水线下载文件
     *
     * @throws IOException
     * @throws FtpException
     */
    private void getFile(long timeout) throws IOException, FtpException {
        // The writer thread must be running before the first chunk is queued.
        if (pieceFlag) {
            writeContent = new WriteContentThread();
            writeContent.start();
        }
        FileDownloadDataRspDto dataRspDto;
        while (true) {
            // The elapsed-time limit is checked once per request, so a single slow request can
            // overrun it before FTSE3014 is raised.
            if (timeout > 0L && startTime > 0L && (System.currentTimeMillis() - startTime) > timeout) {
                log.error("nano:{}#文件传输过程超过设定时间：#timeout:{}", nano, timeout);
                throw new FtpException("FTSE3014");
            }
            sleepTime = Math.max(sleepTime, NetworkSpeedCtrlHelper.getSleepTime());
            if (sleepTime > 0) {
                ThreadSleepUtil.sleepIngoreEx(sleepTime);
            }
            // Each request asks for data starting at the current position, with the client's
            // compression, encryption and piece settings.
            FileDownloadDataReqDto dataReqDto = new FileDownloadDataReqDto(position);
            dataReqDto.setByClient(this.byClient);
            dataReqDto.setCompressMode(this.compressMode);
            dataReqDto.setScrt(this.scrtFlag);
            dataReqDto.setPieceNum(nextPieceNum);
            DtoStreamChunkHelper.writeAndFlushDto(out, dataReqDto);
            dataRspDto = readDtoAndCheck(socket, in, FileDownloadDataRspDto.class);
            log.debug("nano:{}#完成分片下载#position:{},contLen:{},readLen:{}", nano, position, dataRspDto.getContLen(), dataRspDto.getReadLen());
            nextPieceNum = dataRspDto.getPieceNum();
            nextPieceNum = Math.min(nextPieceNum, NetworkSpeedCtrlHelper.getPieceNum());
            sleepTime = dataRspDto.getSleepTime();
            // In pipelined mode position advances by the server's readLen, not by the decoded
            // length, because decoding happens later on the writer thread. A readLen of -1 leaves
            // position unchanged.
            if (pieceFlag) {
                if (dataRspDto.getReadLen() != -1) {
                    position += dataRspDto.getReadLen();
                }
                byte[] newFileCont = null;
                if (dataRspDto.getFileCont() != null &&
                        dataRspDto.getFileCont().length > 0) {
                    // The bytes are copied so the queued entry has its own array, separate from
                    // the response DTO.
                    newFileCont = new byte[dataRspDto.getFileCont().length];
                    System.arraycopy(dataRspDto.getFileCont(), 0, newFileCont, 0, newFileCont.length);
                }
                try {
                    fileContQueue.put(new FileContent(
                            newFileCont,
                            dataRspDto.isLastChunk() || dataRspDto.isEnd(),
                            dataRspDto.isScrt(),
                            dataRspDto.getCompressMode()));
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            else {
                byte[] fileCont = dataRspDto.getFileCont();
                if (fileCont != null && fileCont.length > 0) {
                    // Decryption comes before decompression, the same order the writer thread
                    // uses.
                    if (dataRspDto.isScrt()) {
                        if (null == desKey || desKey.length == 0) {
                            desKey = DesKeyHelper.convert(config.getPasswdMd5(), seq);
                        }
                        fileCont = Des.decrypt3DES(fileCont, desKey);
                    }

                    String compressMode = dataRspDto.getCompressMode();
                    if (compressMode != null) {
                        fileCont = decompress(fileCont, compressMode);
                    }

                    // Here position grows by the decoded length, and the properties are saved
                    // after each write so an interrupted run can resume from them.
                    escFile.write(fileCont, fileCont.length);
                    position += fileCont.length;
                    escFile.saveFileProperties(false);
                }
            }
            // Either flag ends the request loop.
            if (dataRspDto.isEnd() || dataRspDto.isLastChunk()) {
                break;
            }
        }

        if (pieceFlag && writeContent != null) {
            try {
                // Waits until the writer has drained the queue through the last entry, so ex and
                // the file content are complete before they are checked.
                writeContent.join();
            }
            catch (InterruptedException e) {

            }
        }
        if (pieceFlag && ex != null) {
            if (ex instanceof FtpException) {
                throw (FtpException) ex;
            }
            else if (ex instanceof IOException) {
                throw (IOException) ex;
            }
            else {
                throw new FtpException(FtpErrCode.FileReadError, nano, ex);
            }
        }
        // A response marked only isEnd, without isLastChunk, makes the download report false.
        targetReturn = dataRspDto.isLastChunk();
        fileMd5 = dataRspDto.getMd5();
    }


    /**
     * 关闭连接
     *
     * @throws FtpException
     */
    public void close() throws FtpException {
        // socket and escFile are nulled after closing, so a second call skips them.
        if (socket != null) {
            try {
                socket.close();
                socket = null;
            }
            catch (IOException e) {
                throw new FtpException("FTSE0003", nano);
            }
        }
        if (escFile != null) {
            escFile.close();
            escFile = null;
        }
        // Interrupting stops a writer still blocked in take, for example after the receive loop
        // failed.
        if (writeContent != null && writeContent.isAlive()) {
            writeContent.interrupt();
        }
    }


    public String getSysname() {
        return sysname;
    }

    public void setSysname(String sysname) {
        this.sysname = sysname;
    }

    public String getTranCode() {
        return tranCode;
    }

    public void setTranCode(String tranCode) {
        this.tranCode = tranCode;
    }

    public String getRemoteFileName() {
        return remoteFileName;
    }

    public void setRemoteFileName(String remoteFileName) {
        this.remoteFileName = remoteFileName;
    }

    public String getLocalFileName() {
        return localFileName;
    }

    public void setLocalFileName(String localFileName) {
        this.localFileName = localFileName;
    }

    public String getTargetSysname() {
        return targetSysname;
    }

    public void setTargetSysname(String targetSysname) {
        this.targetSysname = targetSysname;
    }

    public String getTargetFileName() {
        return targetFileName;
    }

    public void setTargetFileName(String targetFileName) {
        this.targetFileName = targetFileName;
    }

    public String getVsysmap() {
        return vsysmap;
    }

    public void setVsysmap(String vsysmap) {
        this.vsysmap = vsysmap;
    }

    public boolean isScrtFlag() {
        return scrtFlag;
    }

    public void setScrtFlag(boolean scrtFlag) {
        this.scrtFlag = scrtFlag;
    }

    public String getCompressMode() {
        return compressMode;
    }

    public void setCompressMode(String compressMode) {
        this.compressMode = compressMode;
    }

    public String getMountNodeName() {
        return mountNodeName;
    }

    public void setMountNodeName(String mountNodeName) {
        this.mountNodeName = mountNodeName;
    }

    /**
     * Set from the auth response, not by the caller.
     */
    public boolean isPack() {
        return pack;
    }

    public boolean isPieceFlag() {
        return pieceFlag;
    }

    public void setPieceFlag(boolean pieceFlag) {
        this.pieceFlag = pieceFlag;
    }

    /**
     * Returns the report passed to or created by the latest doGetFile call.
     */
    public FtpGetReport getReport() {
        return report;
    }

    public void setReport(FtpGetReport report) {
        this.report = report;
    }

    public boolean isRenameFlag() {
        return renameFlag;
    }

    public void setRenameFlag(boolean renameFlag) {
        this.renameFlag = renameFlag;
    }

    /**
     * One received chunk as queued for the writer thread, with the flags needed to decode it.
     */
    private class FileContent {
        private byte[] fileCont;
        private boolean isLastChunk;
        private boolean isScrt;
        private String compressMode;

        public FileContent(byte[] fileCont, boolean isLastChunk, boolean isScrt, String compressMode) {
            this.fileCont = fileCont;
            this.isLastChunk = isLastChunk;
            this.isScrt = isScrt;
            this.compressMode = compressMode;
        }

        public byte[] getFileCont() {
            return fileCont;
        }

        public void setFileCont(byte[] fileCont) {
            this.fileCont = fileCont;
        }

        public boolean isLastChunk() {
            return isLastChunk;
        }

        public void setLastChunk(boolean lastChunk) {
            isLastChunk = lastChunk;
        }

        public boolean isScrt() {
            return isScrt;
        }

        public void setScrt(boolean scrt) {
            isScrt = scrt;
        }

        public String getCompressMode() {
            return compressMode;
        }

        public void setCompressMode(String compressMode) {
            this.compressMode = compressMode;
        }
    }

    /**
     * Consumes queued chunks in arrival order until an entry marked last. Any exception,
     * interruption included, is stored in ex and ends the thread; getFile rethrows it after join.
     */
    private class WriteContentThread extends Thread {
        @Override
        public void run() {
            try {
                while (true) {

                    // Blocks while the queue is empty.
                    FileContent rspDto = fileContQueue.take();
                    byte[] fileCont = rspDto.getFileCont();
                    log.debug("" + (fileCont == null ? 0 : fileCont.length));
                    if (fileCont != null && fileCont.length > 0) {
                        if (rspDto.isScrt()) {
                            // Derives the key here only if the receive loop has not done so
                            // already.
                            if (desKey == null) {
                                desKey = DesKeyHelper.convert(config.getPasswdMd5(), seq);
                            }
                            fileCont = Des.decrypt3DES(fileCont, desKey);
                        }

                        String compressMode = rspDto.getCompressMode();
                        if (compressMode != null) {
                            fileCont = decompress(fileCont, compressMode);
                        }

                        // Only non-empty chunks are written; an empty last entry just ends the
                        // loop.
                        escFile.write(fileCont, fileCont.length);
                        escFile.saveFileProperties(false);
                    }
                    if (rspDto.isLastChunk()) {
                        break;
                    }

                }
            }
            catch (FtpException e) {
                ex = e;
            }
            catch (InterruptedException e) {
                ex = e;
            }
            catch (IOException e) {
                ex = e;
            }
            catch (Exception e) {
                ex = e;
            }
        }

    }

    /**
     * 基于  FtpGet 的参数执行异步FTP功能
     *
     * @param ftpGet     由 FtpGet 提供参数的异步 FTP 功能实体
     * @param ftpMethods 异步执行的 FTP 功能方法
     * @param ftpParam   ;对外提供的异步 FTP 功能参数
     * @throws FtpException 异步交易错误时返回
     * @throws IOException  异步交易错误时返回
     */
    public void doAnsynFtpFile(FtpBack ftpBack, FtpGet ftpGet, String ftpMethods, FtpParam ftpParam) throws FtpException, IOException {
        // Hands the work to the pool set up by initThreadPool in the constructors and returns
        // without waiting; FtpGetAsync runs later on a pool thread.
        pool.execute(new FtpGetAsync(ftpBack, ftpGet, ftpMethods, ftpParam));
    }

}
