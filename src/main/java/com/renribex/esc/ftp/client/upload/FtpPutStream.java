/*
 * Uploads an in-memory byte array to a transfer server over a plain socket, one chunk per
 * request/response exchange. doPutFile fixes the order. check wraps the bytes in an EscFileStream.
 * connect retries with growing timeouts and reads the server's InitDto for nano and seq. initAuth
 * and auth exchange credentials and receive piece size, pacing and a temporary file name.
 * reConnectCheck may switch to another node. putFile streams the data, and close releases
 * everything. These steps pass state through fields (socket, streams, nano, seq, position,
 * nextPieceNum, sleepTime), so concurrent doPutFile calls on one instance would share it.
 */
package com.renribex.esc.ftp.client.upload;

import com.renribex.esb.ftp.common.error.FtpException;
import com.renribex.esb.ftp.common.scrt.Des;
import com.renribex.esb.ftp.utils.NetUtil;
import com.renribex.esb.ftp.utils.ThreadSleepUtil;
import com.renribex.esc.ftp.client.BaseFtp;
import com.renribex.esc.ftp.client.FtpClientConfig;
import com.renribex.esc.ftp.client.file.EscFileStream;
import com.renribex.esc.ftp.client.ftp.FtpBack;
import com.renribex.esc.ftp.client.helper.DesKeyHelper;
import com.renribex.esc.ftp.client.helper.NetworkSpeedCtrlHelper;
import com.renribex.esc.ftp.client.helper.PasswordHelper;
import com.renribex.esc.ftp.client.report.FtpPutReport;
import com.renribex.esc.ftp.comm.chunk.ChunkConfig;
import com.renribex.esc.ftp.comm.constant.SysConst;
import com.renribex.esc.ftp.comm.dto.FileUploadAuthReqDto;
import com.renribex.esc.ftp.comm.dto.FileUploadAuthRspDto;
import com.renribex.esc.ftp.comm.dto.FileUploadDataReqDto;
import com.renribex.esc.ftp.comm.dto.FileUploadDataRspDto;
import com.renribex.esc.ftp.comm.dto.InitDto;
import com.renribex.esc.ftp.comm.helper.DtoStreamChunkHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件流上传工具类
 *
 */
public class FtpPutStream extends BaseFtp {

    private static final Logger log = LoggerFactory.getLogger(FtpPutStream.class);
    /**
     * When true, putFile sleeps sleepSeconds before every chunk; being static, this affects every
     * instance at once.
     */
    public static boolean forTest = false;
    public static int sleepSeconds = 5;

    private String sysname;
    private String tranCode;
    private String remoteFileName; // 远程文件名

    private byte[] localStream;
    private boolean fileRename;
    private String targetSysname; // 目标系统名称
    private String targetFileName;
    private String vsysmap;
    private boolean sync;
    private boolean scrtFlag; // 数据是否使用des加密
    private String compressMode; // 数据压缩模式
    private boolean pack;
    private boolean dontRoute; // 是否不进行路由
    private String lastRemoteFileName;

    private long fileSize;
    private long position;
    private String md5; // 文件md5

    private EscFileStream escFileStream;

    private FtpClientConfig config;
    private Properties prop;

    private FtpPutReport report;

    /**
     * Sent with every data chunk; auth always resets it to false.
     */
    private boolean resumeFlag;
    private Socket socket;
    private InputStream in;
    private OutputStream out;
    private InitDto initDto;
    private FileUploadAuthReqDto authReqDto;
    private FileUploadAuthRspDto authRspDto;
    private FileUploadDataReqDto dataReqDto;
    private FileUploadDataRspDto dataRspDto;

    /**
     * Taken from the server's InitDto on each connect; used in log lines, in the report and by
     * escFileStream.
     */
    private long nano;
    /**
     * Server-issued value from InitDto, combined with the password MD5 to build both the auth
     * password and the DES key.
     */
    private String seq;

    /**
     * Requested chunk size: starts at the default, is replaced by the server's value after auth
     * and after each chunk, and is capped per chunk by bufLen and the speed-control helper.
     */
    private int nextPieceNum = SysConst.DefPieceNum;
    private int sleepTime;
    private String localFileName;
    private String returnFilePath;

    /**
     * Derived lazily on the first encrypted chunk and then reused for the remaining chunks.
     */
    private byte[] desKey;

    /**
     * Read buffer size (1 MiB), which is also the hard upper bound on a chunk's raw size.
     */
    private final int bufLen = 1024 * 1024;

    /**
     * connect replaces this with the configured connect timeout; connect2 reuses whatever value is
     * current at that point.
     */
    private int timeOutInterval = SysConst.DefConnectTimeOutInterval;// 20S
    private int timeOutRetryCount = SysConst.DefConnectTimeOutRetryCount;
    private int currTimeOut;

    private String serverAddress;

    /**
     * @param localFileStream
     * @param remoteFileName
     * @param tranCode
     * @param scrtFlag        数据是否使用des加密
     * @param compressFlag    数据是否使用gzip压缩
     * @throws FtpException
     * @throws IOException
     */
    public FtpPutStream(byte[] localFileStream, String remoteFileName, String tranCode, boolean scrtFlag, boolean compressFlag, FtpClientConfig config) throws FtpException, IOException {
        // compressFlag only sets compressMode to "gzip"; left null, no chunk is compressed.
        this.localStream = localFileStream;
        this.remoteFileName = remoteFileName;
        this.tranCode = tranCode;
        this.scrtFlag = scrtFlag;
        if (compressFlag) {
            this.compressMode = "gzip";
        }
        this.config = config;
        // Each constructor creates the thread pool that doAnsynFtpFile submits to.
        initThreadPool(config.getAsyncPool());
    }

    /**
     * @param localFileStream
     * @param remoteFileName
     * @param tranCode
     * @param config
     * @throws FtpException
     * @throws IOException
     */
    public FtpPutStream(byte[] localFileStream, String remoteFileName, String tranCode, FtpClientConfig config) throws FtpException, IOException {
        // This form leaves scrtFlag false and compressMode null, so data is sent raw.
        this.localStream = localFileStream;
        this.remoteFileName = remoteFileName;
        this.tranCode = tranCode;
        this.config = config;
        initThreadPool(config.getAsyncPool());
    }

    /**
     * @param localFileStream
     * @param remoteFileName
     * @param tranCode
     * @param mode            0:不加密不压缩 1:加密 2:压缩 3:加密并压缩
     * @param config
     */
    public FtpPutStream(byte[] localFileStream, String remoteFileName, String tranCode,
                        int mode, FtpClientConfig config) {
        // Any mode other than 0 to 3 falls through with both flags false, like mode 0.
        boolean scrtFlag = false;
        boolean compressFlag = false;
        if (mode == 0) {
            scrtFlag = false;
            compressFlag = false;
        } else if (mode == 1) {
            scrtFlag = true;
            compressFlag = false;
        } else if (mode == 2) {
            scrtFlag = false;
            compressFlag = true;
        } else if (mode == 3) {
            scrtFlag = true;
            compressFlag = true;
        }

        this.tranCode = tranCode;
        this.localStream = localFileStream;
        this.remoteFileName = remoteFileName;
        this.scrtFlag = scrtFlag;
        if (compressFlag) {
            this.compressMode = "gzip";
        }
        this.config = config;
        initThreadPool(config.getAsyncPool());
    }

    private void check() throws IOException, FtpException {
        // Opened at offset 0 before connecting, because connect writes nano and the server address
        // into this stream.
        this.escFileStream = new EscFileStream(this.localStream);
        this.escFileStream.openForRead(0L);
    }

    /**
     * Builds the auth request; it must run after a connect, since the password is converted with
     * the seq that connect just received.
     */
    private void initAuth() throws IOException, FtpException {
        this.authReqDto = new FileUploadAuthReqDto();
        this.authReqDto.setTags(String.valueOf(1811281910L));
        this.authReqDto.setApiVersion(this.config.getApiVersion());
        this.authReqDto.setUid(this.config.getUid());
        this.authReqDto.setPasswd(PasswordHelper.convert(this.config.getPasswdMd5(), this.seq));
        this.authReqDto.setSysname(this.sysname);
        this.authReqDto.setFileName(this.remoteFileName);
        this.authReqDto.setFileRename(this.fileRename);
        this.authReqDto.setTranCode(this.tranCode);
        this.authReqDto.setClientNodelistVersion(this.config.getNodelistVersion2());
        // After a reconnect, this carries the temporary file name the first node returned in its
        // auth response.
        this.authReqDto.setLastRemoteFileName(this.escFileStream.getPropTmpFile());
        this.authReqDto.setVsysmap(this.vsysmap);
        this.authReqDto.setTargetSysname(this.targetSysname);
        this.authReqDto.setTargetFileName(this.targetFileName);
        this.authReqDto.setScrt(this.scrtFlag);
        this.authReqDto.setCompressMode(this.compressMode);
        this.authReqDto.setPack(this.pack);
        this.authReqDto.setFileSize(this.escFileStream.getFileSize());
        this.authReqDto.setDontRoute(this.dontRoute);
        this.authReqDto.setByClient(this.byClient);
        this.authReqDto.setClientIp(this.config.getClientIp());
    }

    /**
     * @return 返回的文件路径地址
     * @throws FtpException
     * @throws IOException
     */
    public String doPutFile() throws FtpException, IOException {
        // Convenience form that refreshes the node list and records into a fresh report.
        return this.doPutFile(true, new FtpPutReport());
    }

    /**
     * @param ifUpateNodeList
     * @param report
     * @return 返回的文件路径地址
     * @throws FtpException
     * @throws IOException
     */
    public String doPutFile(boolean ifUpateNodeList, FtpPutReport report) throws FtpException, IOException {
        // 上报对象
        this.report = report;
        try {
            // Order matters: each step reads fields set by the one before (stream, then nano/seq,
            // then auth request, then auth response).
            check();
            connect();
            report.setNano(nano);
            report.setSussConnect(true);
            initAuth();
            auth();
            // Checked only after auth, because the redirect address arrives in the auth response.
            reConnectCheck();
            report.setAuth(true);
            if (ifUpateNodeList) {
                this.updateConfig();
            }
            putFile();
            report.setSussPutFile(true);
        } catch (IOException e) {
            // I/O failures mark the report failed without an error code; FtpException failures
            // also copy its code and message.
            report.setSussPutFile(false);
            throw e;
        } catch (FtpException e1) {
            report.setSussPutFile(false);
            report.setErrCode(e1.getCode());
            report.setErrMsg(e1.getMessage());
            throw e1;
        } finally {
            // Runs on success and failure alike; the refresh after close is skipped if no auth
            // response was ever stored, and on success the config is refreshed a second time.
            close();
            if (ifUpateNodeList) {
                this.updateConfig();
            }
        }
        // Non-null only if the server's final reply was flagged as the last chunk.
        return returnFilePath;
    }

    /**
     * 服务器返回目标节点地址时，重新连接目标节点并认证
     *
     * @throws IOException
     * @throws FtpException
     */
    private void reConnectCheck() throws IOException, FtpException {
        // A null target or the literal "1" means stay on the current node. Otherwise the current
        // socket is closed (errors ignored), the node is reached and auth runs again. Only one
        // redirect is followed, because the second auth response's target is not examined.
        String targetAddr = authRspDto.getTargetNodeAddr();
        if (null != targetAddr && !"1".equals(targetAddr)) {
            try {
                socket.close();
            } catch (Exception e) {

            }
            String[] ippt = targetAddr.split(":");
            String ip = ippt[0].trim();
            int port = Integer.parseInt(ippt[1]);
            connect2(ip, port);
            report.setNano(nano);
            report.setSussConnect(true);
            initAuth();
            auth();
        }

    }

    /**
     * @param ip
     * @param port
     * @throws IOException
     * @throws FtpException
     */
    private void connect2(String ip, int port) throws IOException, FtpException {
        log.info("开始重新建立传输连接{}:{}", ip, port);
        // Same retry scheme as connect, but with the interval left by connect rather than re-read
        // from config.
        for (int i = 1; i <= this.timeOutRetryCount; i++) {
            try {
                this.currTimeOut = i * this.timeOutInterval;
                connect2(this.currTimeOut, ip, port);
                break;
            } catch (IOException e) {
                // 超时
                log.debug("nano:{}#connect failed#addr:{}:{}#超时次数:{}, 时间:{}", this.nano, ip, port, i, this.currTimeOut, e);
                if (i == this.timeOutRetryCount) {
                    throw e;
                }
            }
        }
        in = socket.getInputStream();
        out = socket.getOutputStream();
        // The new node sends its own InitDto, so nano and seq are refreshed and the following
        // initAuth uses the new seq.
        initDto = readDtoAndCheck(socket, in, InitDto.class);
        nano = initDto.getNano();
        seq = initDto.getSeq();
        escFileStream.setNano(nano);
        escFileStream.setPropAddr(ip + ":" + port);
    }

    /**
     * @throws IOException
     */
    private void connect2(int timeout, String ip, int port) throws IOException, FtpException {
        // A fresh Socket is created on each attempt, and the timeout is in milliseconds.
        socket = new Socket();
        SocketAddress socketAddress = new InetSocketAddress(ip, port);
        socket.connect(socketAddress, timeout);
    }

    /**
     * @throws FtpException
     */
    private void ipCheck() throws FtpException {
        // Passes only for a non-empty client IP that NetUtil.checkLocalIp accepts; null or empty
        // fails with the same code FTSE2515.
        String clientIp = this.config.getClientIp();
        if (StringUtils.isNotEmpty(clientIp)) {
            if (NetUtil.checkLocalIp(clientIp)) {
                log.debug("客户端IP地址校验成功，IP：{}", clientIp);
            } else {
                log.debug("客户端IP地址校验失败，IP：{}", clientIp);
                throw new FtpException("FTSE2515", "客户端IP地址校验失败，IP：" + clientIp);
            }
        } else {
            log.debug("客户端IP地址校验失败，IP：{}", clientIp);
            throw new FtpException("FTSE2515", "客户端IP地址校验失败，IP：" + clientIp);
        }
    }

    /**
     * Pushes the node list, its server version and vsysmap from the last auth response into the
     * shared client config.
     */
    private void updateConfig() throws FtpException {
        // 未连接服务器
        if (this.authRspDto == null) {
            return;
        }
        this.config.updateConfig(this.authRspDto.getNodeList(), this.authRspDto.getServerNodelistVersion(),
                this.authRspDto.getVsysmap());
    }

    private void connect() throws IOException, FtpException {
        log.info("开始建立传输连接{}:{}", this.config.getServerIp(), this.config.getPort());
        // The timeout grows linearly with the attempt number; e.g. with an interval of 20000 ms
        // and 3 attempts, the timeouts are 20000, 40000 and 60000 ms.
        this.timeOutInterval = this.config.getConnectTimeout();
        for (int i = 1; i <= this.timeOutRetryCount; i++) {
            try {
                this.currTimeOut = i * this.timeOutInterval;
                connect(this.currTimeOut);
                break;
            } catch (IOException e) {
                // 超时
                log.debug("nano:{}#connect failed#addr:{}:{}#超时次数:{}, 时间:{}", this.nano, this.config.getServerIp(),
                        this.config.getPort(), i, this.currTimeOut, e);
                // Only the last attempt's IOException escapes; earlier failures are logged and
                // retried.
                if (i == this.timeOutRetryCount) {
                    throw e;
                }
            }
        }
        in = socket.getInputStream();
        out = socket.getOutputStream();
        // The server speaks first: its InitDto must be read before anything is written.
        initDto = readDtoAndCheck(socket, in, InitDto.class);
        nano = initDto.getNano();
        seq = initDto.getSeq();
        escFileStream.setNano(nano);
        escFileStream.setPropAddr(this.config.getServerIp() + ":" + this.config.getPort());
    }

    private void connect(int timeout) throws IOException, FtpException {
        socket = new Socket();
        SocketAddress socketAddress = new InetSocketAddress(this.config.getServerIp(), this.config.getPort());
        socket.connect(socketAddress, timeout);
    }

    private void auth() throws IOException, FtpException {
        // Sends the request and blocks for the server's auth response on the same connection.
        DtoStreamChunkHelper.writeAndFlushDto(out, authReqDto);
        authRspDto = readDtoAndCheck(socket, in, FileUploadAuthRspDto.class);
        if (!authRspDto.isAuth()) {
            // A refused auth becomes an FtpException carrying the server's own error code, nano
            // and message.
            throw new FtpException(authRspDto.getErrCode(), authRspDto.getNano(), authRspDto.getErrMsg());
        }
        // Initial chunk size and inter-chunk pause come from the server; putFile may shrink or
        // lengthen them.
        this.nextPieceNum = authRspDto.getPieceNum();
        this.sleepTime = authRspDto.getSleepTime();
        this.serverAddress = authRspDto.getServerAddress();
        position = authRspDto.getRemoteFileSize();
        resumeFlag = false;
        // 不续传，每次从0开始
        position = 0L;
        log.debug("nano:{}#返回远程文件position:{}", nano, position);
        if (position < 0) {
            position = 0;
        }
        // 保存服务器返回的临时文件名
        this.escFileStream.setPropTmpFile(authRspDto.getTmpFileName());
        if (position > 0) {
            this.escFileStream.reMd5ForRead(position);
        }
    }

    /**
     * Sends chunks until the server reports the end. Each round reads a piece, optionally
     * compresses then encrypts it, sends it and waits for the reply that sets the next piece size
     * and pause.
     */
    private void putFile() throws IOException, FtpException {
        byte[] buf = new byte[bufLen];
        boolean finish = false;
        while (true) {
            if (forTest) {
                ThreadSleepUtil.sleepSecondIngoreEx(sleepSeconds);
            }
            // The pause is the larger of the server's and the global speed-control value, e.g. 0
            // ms from the server and 200 ms from the helper gives 200 ms.
            sleepTime = Math.max(sleepTime, NetworkSpeedCtrlHelper.getSleepTime());

            if (sleepTime > 0) {
                ThreadSleepUtil.sleepIngoreEx(sleepTime);
            }

            dataReqDto = new FileUploadDataReqDto();
            dataReqDto.setByClient(this.byClient);
            dataReqDto.setSync(this.sync);
            dataReqDto.setPosition(position);
            dataReqDto.setResumeFlag(resumeFlag);
            // Capped twice, e.g. a server value of 2 MiB against a helper value of 512 KiB yields
            // 512 KiB, and never more than bufLen.
            nextPieceNum = Math.min(nextPieceNum, buf.length);
            nextPieceNum = Math.min(nextPieceNum, NetworkSpeedCtrlHelper.getPieceNum());
            int read = this.escFileStream.read(buf, nextPieceNum);
            dataReqDto.setReadLen(read);
            byte[] contBytes = null;
            // Empty reads send no content; contBytes stays null and no compression or encryption
            // flags are set.
            if (read > 0) {
                contBytes = new byte[read];
                System.arraycopy(buf, 0, contBytes, 0, read);
                if (compressMode != null) {
                    byte[] dest = compress(contBytes, compressMode);
                    // Compressed output is kept only if smaller; otherwise the chunk's mode is
                    // cleared so the server treats it as raw.
                    if (dest.length < contBytes.length) {
                        contBytes = dest;
                        dataReqDto.setCompressMode(this.compressMode);
                    } else {
                        dataReqDto.setCompressMode(null);
                    }
                }
                if (this.scrtFlag) {
                    if (desKey == null) {
                        desKey = DesKeyHelper.convert(this.config.getPasswdMd5(), seq);
                    }
                    // Encryption is applied after compression, so the server must decrypt before
                    // decompressing.
                    contBytes = Des.encrypt3DES(contBytes, desKey);
                }
                dataReqDto.setScrt(this.scrtFlag);
            }
            dataReqDto.fileCont(contBytes);
            // Relies on the stream returning a short count only at end of data. E.g. 1,500,000
            // bytes in 1,048,576-byte pieces: the second read returns 451,424 and is last. An
            // exact multiple ends with a -1 read that sends an empty final chunk.
            boolean lastChunk = (read == -1) || (read < nextPieceNum);
            String fileMd5 = null;
            if (lastChunk) {
                // The whole-file MD5 is attached only to the final chunk.
                fileMd5 = this.escFileStream.getFileMd5();
            }
            dataReqDto.setMd5(fileMd5);
            ChunkConfig chunkConfig = new ChunkConfig(lastChunk, lastChunk);
            DtoStreamChunkHelper.writeAndFlushDto(out, dataReqDto, chunkConfig);
            // 读取服务器端返回
            dataRspDto = readDtoAndCheck(socket, in, FileUploadDataRspDto.class);
            log.debug("nano:{}#完成分片上传#position:{},length:{}", nano, position, read);
            nextPieceNum = dataRspDto.getPieceNum();
            sleepTime = dataRspDto.getSleepTime();
            // Either flag ends the loop, but the file path is taken only when the reply marks the
            // last chunk.
            finish = dataRspDto.isEnd() || dataRspDto.isLastChunk();
            if (finish) {
                if (dataRspDto.isLastChunk()) {
                    returnFilePath = dataRspDto.getFilePath();
                }
                return;
            }
            if (read > 0) {
                // Position advances by the raw bytes read, not by the compressed or encrypted
                // length sent.
                position += read;
            }
        }
    }

    /**
     * Failures are logged, not thrown; each reference is nulled only after a successful close, so
     * a repeated call after success does nothing.
     */
    public void close() {
        if (socket != null) {
            try {
                socket.close();
                socket = null;
            } catch (Exception e) {
                log.info("nano:{}#连接关闭异常", nano, e);
            }
        }
        if (escFileStream != null) {
            try {
                escFileStream.close();
                escFileStream = null;
            } catch (FtpException e) {
                log.info("nano:{}#文件关闭异常", nano, e);
            }
        }
    }

    /**
     * 异步上传文件流
     *
     * @param ftpBack      返回对象
     * @param ftpPutStream 文件流传输对象
     * @param ftpMethods   要执行的方法
     * @throws FtpException
     * @throws IOException
     */
    public void doAnsynFtpFile(FtpBack ftpBack, FtpPutStream ftpPutStream, String ftpMethods) throws FtpException, IOException {
        // Runs the given ftpPutStream, not this instance, on this instance's pool; the result or
        // error arrives through ftpBack.
        pool.execute(new FtpPutStreamAsync(ftpBack, ftpPutStream, ftpMethods));
    }

    public String getCompressMode() {
        return compressMode;
    }

    /**
     * Any non-null value enables per-chunk compression with this mode name.
     */
    public void setCompressMode(String compressMode) {
        this.compressMode = compressMode;
    }

    public boolean isPack() {
        return pack;
    }

    public void setPack(boolean pack) {
        this.pack = pack;
    }

    public FtpPutReport getReport() {
        return report;
    }

    public void setReport(FtpPutReport report) {
        this.report = report;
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

    public boolean isFileRename() {
        return fileRename;
    }

    public void setFileRename(boolean fileRename) {
        this.fileRename = fileRename;
    }

    public String getTargetSysname() {
        return targetSysname;
    }

    public void setTargetSysname(String targetSysname) {
        this.targetSysname = targetSysname;
    }

    public String getVsysmap() {
        return vsysmap;
    }

    public void setVsysmap(String vsysmap) {
        this.vsysmap = vsysmap;
    }

    public String getTargetFileName() {
        return targetFileName;
    }

    public void setTargetFileName(String targetFileName) {
        this.targetFileName = targetFileName;
    }

    public boolean isScrtFlag() {
        return scrtFlag;
    }

    /**
     * Affects both the auth request and every data chunk sent afterwards.
     */
    public void setScrtFlag(boolean scrtFlag) {
        this.scrtFlag = scrtFlag;
    }

    public boolean isSync() {
        return sync;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }

    public boolean isDontRoute() {
        return dontRoute;
    }

    /**
     * Only takes effect through the auth request, so it must be set before doPutFile.
     */
    public void setDontRoute(boolean dontRoute) {
        this.dontRoute = dontRoute;
    }

    /**
     * Filled from each auth response, so a value set here is replaced by the next upload's auth.
     */
    public String getServerAddress() {
        return serverAddress;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

}
