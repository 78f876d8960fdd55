/*
 * Fetches a remote directory's file list over a socket session and can then download each listed
 * file into a local directory, reporting the result as XML built by FileXmlUtil. Each public entry
 * point runs the same sequence: prepare the local directory, connect and read an InitDto, send an
 * auth request, possibly reconnect and re-authenticate at a node named by the server, then send
 * one list request. The getDirFileNameList variants stop at the name list, while doGetDir and
 * doGetDirNew close the listing socket and hand every name to a separate FtpGet. The "New"/"Num"
 * variants differ only in sending downloadMaxFileNum with the list request. Session values (nano,
 * seq, authSeq, socket and streams) live in fields that each step fills for the next, so the steps
 * only work in that order.
 */
package com.renribex.esc.ftp.client.download;

import com.renribex.esb.ftp.common.error.FtpException;
import com.renribex.esb.ftp.common.msg.FileXmlUtil;
import com.renribex.esc.ftp.client.BaseFtp;
import com.renribex.esc.ftp.client.FtpClientConfig;
import com.renribex.esc.ftp.client.ftp.FtpBack;
import com.renribex.esc.ftp.client.helper.PasswordHelper;
import com.renribex.esc.ftp.client.report.FtpGetReport;
import com.renribex.esc.ftp.comm.constant.SysConst;
import com.renribex.esc.ftp.comm.dto.FileListAuthReqDto;
import com.renribex.esc.ftp.comm.dto.FileListAuthRspDto;
import com.renribex.esc.ftp.comm.dto.FileListReqDto;
import com.renribex.esc.ftp.comm.dto.FileListReqNumDto;
import com.renribex.esc.ftp.comm.dto.FileListRspDto;
import com.renribex.esc.ftp.comm.dto.FileListRspNumDto;
import com.renribex.esc.ftp.comm.dto.InitDto;
import com.renribex.esc.ftp.comm.helper.DtoStreamChunkHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Relies on BaseFtp for the thread pool, the byClient value and readDtoAndCheck, which every
 * response read below goes through.
 */
public class FtpGetDir extends BaseFtp {

    /** 日志 */
    private static final Logger log = LoggerFactory.getLogger(FtpGetDir.class);

    /** 交易码 */
    private String tranCode;

    /** 远程文件目录 */
    private String remoteFileDir;

    /** 本地文件目录 */
    private String localFileDir;

    /** 是否加密 */
    private boolean scrtFlag;

    /** 是否压缩 */
    private String compressMode;

    /** 客户端参数配置 */
    private FtpClientConfig config;

    /** 报告 */
    private FtpGetReport report;

    /** 处理模式 */
    private int mode;

    /** 套接字 */
    private Socket socket;

    /** 输入流 */
    private InputStream in;

    /** 输出流 */
    private OutputStream out;

    /** 初始化传输 */
    private InitDto initDto;

    /** 权限校验接口发送 */
    private FileListAuthReqDto authReqDto;

    /** 权限校验接口返回 */
    private FileListAuthRspDto authRspDto;

    /** 获取文件目录请求 */
    private FileListReqDto fileListReqDto;

    /** 获取文件目录返回 */
    private FileListRspDto fileListRspDto;
    
    /**
     * Count-limited list request and response, used only by getFileListNew and getFileListNum.
     */
    private FileListReqNumDto fileListReqNumDto;
    
    private FileListRspNumDto fileListRspNumDto;

    /** 纳秒 */
    private long nano;

    /** seq */
    private String seq;

    /** 授权序列号 */
    private String authSeq;

    /** 超时的时间 */
    private int timeOutInterval = SysConst.DefConnectTimeOutInterval;

    /**
     * Number of connect attempts; attempt i waits i times timeOutInterval before giving up.
     */
    private int timeOutRetryCount = SysConst.DefConnectTimeOutRetryCount;

    /** 当前超时的时间 */
    private int currTimeOut;
    
    /** 下载文件个数 */
    private int downloadMaxFileNum;
    
    /** 添加对象 */
    private boolean subFlag = false;

    /** 是否重命名 */
    private boolean renameFlag = false;

    /** 获取大量文件标志 */
    private boolean getDirFlag = false;

    /** 下载文件列表 */
    private List<String> downloadFileList = new ArrayList();
    /**
     * successFileList records local paths and failFileList records remote paths; the shown code
     * only appends to them, so they accumulate across calls on one instance.
     */
    private List<String> successFileList = new ArrayList();
    private List<String> failFileList = new ArrayList();
    /**
     * Filled by getFileLists or getFileListNew and returned as is by the getDirFileNameList
     * methods.
     */
    private List<String> dirFileNameList = new ArrayList();

    /** 返回前置码 */
    private String retCode = "";
    /**
     * Message of the last error, set next to retCode.
     */
    private String retMsg = "";

    /** xml */
    private String xml = "";

    /**
     * Constructor
     *
     * @param remoteFileDir
     *            远程文件目录
     * @param localFileDir
     *            本地文件目录
     * @param tranCode
     *            交易码
     * @param mode
     *            处理模式
     * @param config
     *            参数配置
     * @param subFlag
     *            添加对象
     * @param renameFlag
     *            是否重命名标志位
     */
    public FtpGetDir(String remoteFileDir, String localFileDir, String tranCode,
            int mode, FtpClientConfig config, boolean subFlag, boolean renameFlag) {
        this.remoteFileDir = remoteFileDir;
        this.localFileDir = localFileDir;
        this.tranCode = tranCode;
        this.mode = mode;

        boolean scrtFlag = false;
        boolean compressFlag = false;
        boolean pieceFlag = false;
        // Mode works as bit flags: 1 sets encryption, 2 sets gzip compression, 4 sets piecing, so
        // 3 is encryption plus compression and 7 is all three; any value outside 0 to 7 leaves
        // every flag false.
        switch (mode) {
        case 0:
            break;
        case 1:
            scrtFlag = true;
            break;
        case 2:
            compressFlag = true;
            break;
        case 3:
            scrtFlag = true;
            compressFlag = true;
            break;
        case 4:
            pieceFlag = true;
            break;
        case 5:
            scrtFlag = true;
            pieceFlag = true;
            break;
        case 6:
            compressFlag = true;
            pieceFlag = true;
            break;
        case 7:
            scrtFlag = true;
            compressFlag = true;
            pieceFlag = true;
            break;
        default:
            break;
        }

        // compressMode stays null unless the compress bit is set; it is sent as is in the auth
        // request.
        this.scrtFlag = scrtFlag;
        if (compressFlag) {
            this.compressMode = "gzip";
        }
        this.config = config;

        this.subFlag = subFlag;
        this.renameFlag = renameFlag;

        // Always true after construction, so every auth request from this class asks for the
        // many-files listing mode.
        getDirFlag = true;
        // Sets up the pool that doAnsynFtpFile submits to.
        initThreadPool(config.getAsyncPool());
    }
    
    /**
     * Same as the first constructor, plus the file count limit sent by the count-limited list
     * request; with the first constructor that limit stays 0.
     */
    public FtpGetDir(String remoteFileDir, String localFileDir, String tranCode,
            int mode, FtpClientConfig config, boolean subFlag, boolean renameFlag, int downloadMaxFileNum) {
        this.remoteFileDir = remoteFileDir;
        this.localFileDir = localFileDir;
        this.tranCode = tranCode;
        this.mode = mode;

        boolean scrtFlag = false;
        boolean compressFlag = false;
        boolean pieceFlag = false;
        switch (mode) {
        case 0:
            break;
        case 1:
            scrtFlag = true;
            break;
        case 2:
            compressFlag = true;
            break;
        case 3:
            scrtFlag = true;
            compressFlag = true;
            break;
        case 4:
            pieceFlag = true;
            break;
        case 5:
            scrtFlag = true;
            pieceFlag = true;
            break;
        case 6:
            compressFlag = true;
            pieceFlag = true;
            break;
        case 7:
            scrtFlag = true;
            compressFlag = true;
            pieceFlag = true;
            break;
        default:
            break;
        }

        this.scrtFlag = scrtFlag;
        if (compressFlag) {
            this.compressMode = "gzip";
        }
        this.config = config;

        this.subFlag = subFlag;
        this.renameFlag = renameFlag;
        this.downloadMaxFileNum = downloadMaxFileNum;

        getDirFlag = true;
        initThreadPool(config.getAsyncPool());
    }

    /**
     * 根据目录获取文件名称集合
     *
     * @return List，目录中无文件时为空，出错时为null
     */
    public List getDirFileNameList() {
        // A new report per call, so connect and auth flags never carry over from an earlier run.
        report = new FtpGetReport();

        // Steps must run in this order: initAuth reads the seq from connect, and reConnectCheck
        // reads the auth response.
        try {

            // 检查本地目录是否正确
            check();

            // 连接前置机
            connect();
            report.setSussConnect(true);

            // 权限校验
            initAuth();
            auth();
            // Runs after the first auth because only the auth response says whether another node
            // should serve the session.
            reConnectCheck();

            report.setAuth(true);

            // 获取文件目录
            getFileLists();
        } catch (IOException e) {
            log.error("IOException err", e);
            return null;
        } catch (FtpException e) {
            log.error("FtpException err", e);
            // FTSE0526 means the server listed no files; it is not treated as failure, so the
            // method falls through and returns the empty dirFileNameList instead of null.
            if (!"FTSE0526".equals(e.getCode())) {
                return null;
            }
        } finally {
            try {
                // The socket is closed on every path, including before the null returns; a close
                // failure is only logged.
                close();
            } catch (FtpException e) {
                log.error("FtpException err", e);
            }
        }

        return dirFileNameList;
    }
    
    /**
     * Same flow as getDirFileNameList but sends downloadMaxFileNum with the list request.
     */
    public List getDirFileNameListNew() {
        report = new FtpGetReport();

        try {

            // 检查本地目录是否正确
            check();

            // 连接前置机
            connect();
            report.setSussConnect(true);

            // 权限校验
            initAuth();
            auth();
            reConnectCheck();

            report.setAuth(true);

            // 获取文件目录
            getFileListNew();
        } catch (IOException e) {
            log.error("IOException err", e);
            return null;
        } catch (FtpException e) {
            log.error("FtpException err", e);
            if (!"FTSE0526".equals(e.getCode())) {
                return null;
            }
        } finally {
            try {
                close();
            } catch (FtpException e) {
                log.error("FtpException err", e);
            }
        }

        return dirFileNameList;
    }

    /**
     * 根据本地目录下载文件
     *
     * @return String
     * @throws IOException
     *             IO异常
     */
    public String doGetDir() throws IOException {

        // Only listing happens inside the try; the downloads run after the socket is closed.
        report = new FtpGetReport();

        try {

            // 检查本地目录是否正确
            check();

            // 连接前置机
            connect();
            report.setSussConnect(true);

            // 权限校验
            initAuth();
            auth();
            reConnectCheck();

            report.setAuth(true);

            // 获取文件目录
            getFileList();
        } catch (IOException e) {
            // IO failures map to FTSE0005, while FtpException keeps its own code; both return XML
            // with whatever success and fail lists already hold.
            retCode = "FTSE0005";
            this.retMsg = e.getMessage();
            xml = FileXmlUtil.createRetXml(successFileList, failFileList, retCode);
            return xml;
        } catch (FtpException e) {
            retCode = e.getCode();
            this.retMsg = e.getMessage();
            xml = FileXmlUtil.createRetXml(successFileList, failFileList, retCode);
            return xml;
        } finally {
            // A failing close returns its own FTSE0005 XML, which takes the place of any reply
            // from the catch blocks above, since a return in finally overrides them. Closing
            // before the download step is fine because each file opens its own connection through
            // FtpGet.
            try {
                close();
            } catch (FtpException e) {
                retCode = "FTSE0005";
                this.retMsg = e.getMessage();
                xml = FileXmlUtil.createRetXml(successFileList, failFileList, retCode);
                return xml;
            }
        }

        // 下载文件
        xml = downloadFileList();
        return xml;
    }
    
    /**
     * Same as doGetDir, but also validates downloadMaxFileNum and sends it with the list request.
     */
    public String doGetDirNew() throws IOException {

        report = new FtpGetReport();

        try {

            // 检查本地目录及数量是否正确
            checkNum();

            // 连接前置机
            connect();
            report.setSussConnect(true);

            // 权限校验
            initAuth();
            auth();
            reConnectCheck();

            report.setAuth(true);

            // 获取文件目录及下载文件数量
            getFileListNum();
        } catch (IOException e) {
            retCode = "FTSE0005";
            this.retMsg = e.getMessage();
            xml = FileXmlUtil.createRetXml(successFileList, failFileList, retCode);
            return xml;
        } catch (FtpException e) {
            retCode = e.getCode();
            this.retMsg = e.getMessage();
            xml = FileXmlUtil.createRetXml(successFileList, failFileList, retCode);
            return xml;
        } finally {
            try {
                close();
            } catch (FtpException e) {
                retCode = "FTSE0005";
                this.retMsg = e.getMessage();
                xml = FileXmlUtil.createRetXml(successFileList, failFileList, retCode);
                return xml;
            }
        }

        // 下载文件
        xml = downloadFileList();
        return xml;
    }

    /**
     * 本地目录检查
     *
     * @throws FtpException
     *             业务异常信息
     */
    private void check() throws FtpException {
        // Creates the directory tree when missing, so a nested path such as a/b/c is made in one
        // call.
        File localFileDir = new File(this.localFileDir);
        if (!localFileDir.exists()) {

            boolean mkdirFlag = localFileDir.mkdirs();
            if (!mkdirFlag) {
                log.error("无法创建本地路径：{}", this.localFileDir);
                throw new FtpException("FTSE0524", "无法创建本地路径：" + this.localFileDir);
            }
        }

        // Catches a path that exists but is a regular file; FTSE0524 and FTSE0525 distinguish
        // creation failure from this case.
        if (!localFileDir.isDirectory()) {
            log.error("本地目录不是文件夹：{}", this.localFileDir);
            throw new FtpException("FTSE0525", "路径非文件夹错误：" + this.localFileDir);
        }
    }
    
    /**
     * 本地目录及数量检查
     */
    private void checkNum() throws FtpException {
        File localFileDir = new File(this.localFileDir);
        if (!localFileDir.exists()) {

            boolean mkdirFlag = localFileDir.mkdirs();
            if (!mkdirFlag) {
                log.error("无法创建本地路径：{}", this.localFileDir);
                throw new FtpException("FTSE0524", "无法创建本地路径：" + this.localFileDir);
            }
        }

        if (!localFileDir.isDirectory()) {
            log.error("本地目录不是文件夹：{}", this.localFileDir);
            throw new FtpException("FTSE0525", "路径非文件夹错误：" + this.localFileDir);
        }
        // Zero passes this check; only negative counts are rejected with FTSE0527.
        if (downloadMaxFileNum < 0) {
            log.error("文件下载数量错误{}", downloadMaxFileNum);
            throw new FtpException("FTSE0527", "下载文件数量错误：" + downloadMaxFileNum);
        }
    }

    /**
     * 建立传输连接
     *
     * @throws IOException
     *             IO异常
     * @throws FtpException
     *             业务异常
     */
    private void connect() throws IOException, FtpException {

        log.info("开始建立传输连接{}:{}", config.getServerIp(), config.getPort());

        // Overwrites the default with the configured timeout; connect2 later reuses this value, so
        // connect must run first.
        timeOutInterval = config.getConnectTimeout();
        for (int i = 1; i <= timeOutRetryCount; i++) {
            try {
                // Timeout grows linearly with the attempt: with an interval of 3000 and three
                // attempts the waits are 3000, 6000 and 9000 ms.
                currTimeOut = i * timeOutInterval;
                connect(currTimeOut);
                break;
            } catch (IOException e) {
                log.error("nano:{}#connect failed#addr:{}:{}#超时次数:{}, 时间:{}", nano,
                        config.getServerIp(), config.getPort(), i, currTimeOut, e);
                // Earlier failures are logged and retried; only the last attempt's IOException is
                // rethrown.
                if (i == timeOutRetryCount) {
                    throw e;
                }
            }
        }

        in = socket.getInputStream();
        out = socket.getOutputStream();

        // The server sends an InitDto first; its nano tags every later log line and request, and
        // its seq feeds the password conversion in initAuth.
        initDto = readDtoAndCheck(socket, in, InitDto.class);

        nano = initDto.getNano();
        seq = initDto.getSeq();

        log.info("nano:{}#成功建立传输连接{}:{}", nano, config.getServerIp(), config.getPort());
    }

    /**
     * 连接
     *
     * @param timeOut
     *            超时时间
     * @throws IOException
     *             IO异常
     */
    private void connect(int timeOut) throws IOException {
        // A new unconnected Socket per attempt, replacing the field each time.
        socket = new Socket();

        SocketAddress socketAddress = new InetSocketAddress(config.getServerIp(), config.getPort());

        socket.connect(socketAddress, timeOut);

    }

    /**
     * 初始化权限
     */
    private void initAuth() {
        // Built anew each time because seq changes after a reconnect, and the password sent is
        // derived from the configured MD5 and that seq.
        authReqDto = new FileListAuthReqDto();
        authReqDto.setUid(config.getUid());
        authReqDto.setPasswd(PasswordHelper.convert(config.getPasswdMd5(), seq));
        authReqDto.setTranCode(tranCode);
        authReqDto.setCompressMode(compressMode);
        authReqDto.setByClient(byClient);
        authReqDto.setClientIp(config.getClientIp());
        authReqDto.setRemoreFileDir(remoteFileDir);
        authReqDto.setGetDirFlag(getDirFlag);// 设置为大量文件方式
        authReqDto.setSubFlag(subFlag);// 添加对象标志位
    }

    /**
     * 权限校验
     *
     * @throws IOException
     *             IO异常
     * @throws FtpException
     *             业务异常
     */
    private void auth() throws IOException, FtpException {

        log.info("nano:{}#开始进行权限校验", nano);

        // One request, one response: the auth request is flushed and the reply read on the same
        // socket.
        DtoStreamChunkHelper.writeAndFlushDto(out, authReqDto);

        authRspDto = readDtoAndCheck(socket, in, FileListAuthRspDto.class);
        // A refused auth raises the server's own error code and message, which doGetDir returns as
        // retCode.
        if (!authRspDto.isAuth()) {
            log.error("nano:{}#权限校验失败", nano);
            throw new FtpException(authRspDto.getErrCode(), authRspDto.getNano(),
                    authRspDto.getErrMsg());
        }

        log.info("nano:{}#权限校验通过", nano);

        // authSeq from the accepted auth is what the list request presents.
        authSeq = authRspDto.getAuthSeq();
    }

    /**
     * 重连检查
     *
     * @throws IOException
     *             IO异常
     * @throws FtpException
     *             业务异常
     */
    private void reConnectCheck() throws IOException, FtpException {
        String targetAddr = authRspDto.getTargetNodeAddr();
        // null or "1" means stay on the current node; any other value is read as host:port of the
        // node to move to.
        if (null != targetAddr && !"1".equals(targetAddr)) {
            // 关闭旧链接
            try {
                // Close errors on the old socket are ignored because the session moves to the new
                // one.
                socket.close();
            } catch (Exception e) {
                ;
            }

            // The text before the colon, trimmed, is the host; the text after it is parsed as the
            // port.
            String[] ippt = targetAddr.split(":");
            String ip = ippt[0].trim();
            int port = Integer.parseInt(ippt[1]);

            // 建立新连接
            connect2(ip, port);
            // 鉴权
            report.setNano(nano);
            report.setSussConnect(true);

            initAuth();
            auth();
        }
    }

    /**
     * 建立传输连接
     *
     * @param ip
     *            IP地址
     * @param port
     *            端口
     * @throws IOException
     *             IO异常
     * @throws FtpException
     *             业务异常
     */
    private void connect2(String ip, int port) throws IOException, FtpException {

        log.info("开始重新建立传输连接{}:{}", ip, port);
        for (int i = 1; i <= timeOutRetryCount; i++) {

            try {
                // Uses the timeOutInterval already set by connect, with the same linear growth per
                // attempt.
                currTimeOut = i * timeOutInterval;
                connect2(currTimeOut, ip, port);
                break;
            } catch (IOException e) {
                log.error("nano:{}#connect failed#addr:{}:{}#超时次数:{}, 时间:{}", nano, ip, port, i,
                        currTimeOut, e);
                if (i == timeOutRetryCount) {
                    throw e;
                }
            }
        }

        in = socket.getInputStream();
        out = socket.getOutputStream();

        // The new node sends its own InitDto, so nano and seq are replaced before initAuth and
        // auth run again.
        initDto = readDtoAndCheck(socket, in, InitDto.class);

        nano = initDto.getNano();
        seq = initDto.getSeq();

        log.info("nono:{}#重新建立传输连接成功{}:{}", nano, ip, port);
    }

    /**
     * 连接
     *
     * @param timeOut
     *            超时时间
     * @param ip
     *            IP地址
     * @param port
     *            端口号
     * @throws IOException
     *             IO异常
     * @throws FtpException
     *             业务异常
     */
    private void connect2(int timeOut, String ip, int port) throws IOException, FtpException {
        socket = new Socket();

        SocketAddress socketAddress = new InetSocketAddress(ip, port);

        socket.connect(socketAddress, timeOut);

    }

    /**
     * 获取目录列表
     *
     * @return List 获取名称List
     * @throws IOException
     *             IO异常
     * @throws FtpException
     *             业务异常
     */
    private List<String> getFileLists() throws IOException, FtpException {
        fileListReqDto = new FileListReqDto();
        // The same fixed tag value is set by all four list request builders.
        fileListReqDto.setTags(String.valueOf(1811281910L));
        fileListReqDto.setNano(this.nano);
        fileListReqDto.setAuthSeq(authSeq);

        // Marks the request as a single complete chunk.
        fileListReqDto.setLastChunk(true);
        fileListReqDto.setEnd(true);

        DtoStreamChunkHelper.writeAndFlushDto(out, fileListReqDto);

        fileListRspDto = readDtoAndCheck(socket, in, FileListRspDto.class);

        log.debug(fileListRspDto.getFileList());

        // The server returns names as one comma-separated string; "a,b" gives two entries, and
        // String.split drops trailing empty parts, so "a,b," also gives two.
        if (StringUtils.isNotEmpty(fileListRspDto.getFileList())) {

            String[] fileArray = fileListRspDto.getFileList().split(",");

            // Cleared before filling so a repeated call on the same instance does not append
            // duplicates.
            dirFileNameList.clear();
            for (String file : fileArray) {
                dirFileNameList.add(file);
            }

            return dirFileNameList;
        } else if (dirFileNameList.isEmpty()) {
            log.info("nano:{}#此目录下没有文件:{}", nano, remoteFileDir);
            throw new FtpException("FTSE0526", "FTSE0526 - 此目录下没有文件");
        }
        // Reached only when the response is empty but dirFileNameList still holds names from an
        // earlier call on this instance.
        return null;
    }
    
    private List<String> getFileListNew() throws IOException, FtpException {

        fileListReqNumDto = new FileListReqNumDto();
        fileListReqNumDto.setTags(String.valueOf(1811281910L));
        fileListReqNumDto.setNano(this.nano);
        fileListReqNumDto.setAuthSeq(authSeq);
        fileListReqNumDto.setLastChunk(true);
        fileListReqNumDto.setEnd(true);
        // Carries the client's file count limit; checkNum has already rejected negative values.
        fileListReqNumDto.setDownloadMaxFileNum(downloadMaxFileNum);

        DtoStreamChunkHelper.writeAndFlushDto(out, fileListReqNumDto);

        fileListRspNumDto = readDtoAndCheck(socket, in, FileListRspNumDto.class);

        log.debug(fileListRspNumDto.getFileList());

        if (StringUtils.isNotEmpty(fileListRspNumDto.getFileList())) {

            String[] fileArray = fileListRspNumDto.getFileList().split(",");

            dirFileNameList.clear();
            for (String file : fileArray) {
                dirFileNameList.add(file);
            }

            return dirFileNameList;
        } else if (dirFileNameList.isEmpty()) {
            log.info("nano:{}#此目录下没有文件:{}", nano, remoteFileDir);
            throw new FtpException("FTSE0526", "FTSE0526 - 此目录下没有文件");
        }
        return null;
    }

    /**
     * 获取目录文件列表
     *
     * @throws IOException
     *             IO异常
     * @throws FtpException
     *             业务异常
     */
    private void getFileList() throws IOException, FtpException {
        fileListReqDto = new FileListReqDto();
        fileListReqDto.setTags(String.valueOf(1811281910L));
        fileListReqDto.setNano(this.nano);
        fileListReqDto.setAuthSeq(authSeq);

        fileListReqDto.setLastChunk(true);
        fileListReqDto.setEnd(true);

        DtoStreamChunkHelper.writeAndFlushDto(out, fileListReqDto);

        fileListRspDto = readDtoAndCheck(socket, in, FileListRspDto.class);

        log.debug(fileListRspDto.getFileList());

        if (StringUtils.isNotEmpty(fileListRspDto.getFileList())) {

            String[] fileArray = fileListRspDto.getFileList().split(",");

            // Replaces the list that downloadFileList later walks; an empty response with an empty
            // list raises FTSE0526, which doGetDir returns as its retCode.
            downloadFileList.clear();
            for (String file : fileArray) {
                downloadFileList.add(file);
            }
        } else if (downloadFileList.isEmpty()) {
            log.info("nano:{}#此目录下没有文件:{}", nano, remoteFileDir);
            throw new FtpException("FTSE0526", "FTSE0526 - 此目录下没有文件");
        }
    }
    
    private void getFileListNum() throws IOException, FtpException {

        fileListReqNumDto = new FileListReqNumDto();
        fileListReqNumDto.setTags(String.valueOf(1811281910L));
        fileListReqNumDto.setNano(this.nano);
        fileListReqNumDto.setAuthSeq(authSeq);

        fileListReqNumDto.setLastChunk(true);
        fileListReqNumDto.setEnd(true);
        fileListReqNumDto.setDownloadMaxFileNum(downloadMaxFileNum);

        DtoStreamChunkHelper.writeAndFlushDto(out, fileListReqNumDto);

        fileListRspNumDto = readDtoAndCheck(socket, in, FileListRspNumDto.class);

        log.debug(fileListRspNumDto.getFileList());

        if (StringUtils.isNotEmpty(fileListRspNumDto.getFileList())) {

            String[] fileArray = fileListRspNumDto.getFileList().split(",");

            downloadFileList.clear();
            for (String file : fileArray) {
                downloadFileList.add(file);
            }
        } else if (downloadFileList.isEmpty()) {

            log.info("nano:{}#此目录下没有文件:{}", nano, remoteFileDir);
            throw new FtpException("FTSE0526", "FTSE0526 - 此目录下没有文件");
            
        }
    }

    /**
     * 下载文件列表
     *
     * @throws IOException
     *             IO异常
     */
    private String downloadFileList() throws IOException {
        // Files download one after another on the calling thread.
        log.info("nano:{}#执行文件目录下载，文件个数：{}", nano, downloadFileList.size());

        for (String filePath : downloadFileList) {
            downloadFile(filePath);
        }

        // Any failure, including a name rejected by the path check, turns the overall code into
        // FTSE9999; FTSE0000 only when every file succeeded.
        if (failFileList.isEmpty()) {
            log.info("nano:{}#文件全部下载成功，文件个数：{}", nano, downloadFileList.size());
            retCode = "FTSE0000";
        } else {
            log.info("nano:{}#存在下载失败的文件，文件个数：{}", nano, failFileList.size());
            retCode = "FTSE9999";
        }

        // The XML lists local paths for successes and remote paths for failures.
        xml = FileXmlUtil.createRetXml(successFileList, failFileList, retCode);

        return xml;
    }

    /**
     * 下载文件
     *
     * @param remoteFileName
     *            远程文件名称
     */
    private void downloadFile(String remoteFileName) {
        FtpGet ftpGet = null;

        // Strips the remote directory and its separator from the full remote name: remote dir /out
        // with file /out/a/b.txt leaves a/b.txt, which becomes localFileDir + separator + a/b.txt.
        String localFileName = remoteFileName.substring(remoteFileDir.length() + 1);

        localFileName = localFileDir + File.separator + localFileName;

        // Names that resolve outside the local directory, for example through .. segments, are
        // recorded as failed and never downloaded.
        if (!isInLocalFileDir(localFileName)) {
            failFileList.add(remoteFileName);
            log.error("nano:{}#本地文件路径超出本地目录：{}", nano, remoteFileName);
            return;
        }

        try {

            // Each file gets its own FtpGet with the same trade code, mode and config, so the file
            // transfer does its own connect and auth.
            ftpGet = new FtpGet(remoteFileName, localFileName, tranCode, mode, config);
            ftpGet.setRenameFlag(renameFlag);
            // A false result is turned into an FtpException so it lands in the same failure
            // handling as thrown errors.
            if (!ftpGet.doGetFile()) {
                throw new FtpException("FTSE0005", "文件下载失败：" + remoteFileName);
            }
            successFileList.add(localFileName);
            log.info("传输文件：" + remoteFileName + "成功。 传输文件成功个数：" + successFileList.size() + "个。 共"
                    + downloadFileList.size() + "个");

        } catch (IOException e) {
            // Every failure path adds the remote name to failFileList, so one bad file does not
            // stop the loop in downloadFileList.
            failFileList.add(remoteFileName);
            log.error("");
        } catch (FtpException e) {
            failFileList.add(remoteFileName);
            log.info("传输文件：" + localFileName + "失败。 传输文件失败个数：" + failFileList.size() + "个。 共"
                    + downloadFileList.size() + "个");
        } catch (Exception e) {
            failFileList.add(remoteFileName);
            log.error("");
        } finally {
            try {
                // Closes the per-file connection whether the download worked or not; close errors
                // are ignored.
                ftpGet.close();
            } catch (FtpException e) {
                ;
            }
        }
    }



    /**
     * 判断本地文件路径是否位于本地目录内
     *
     * @param localFileName
     *            本地文件名称
     * @return boolean
     */
    private boolean isInLocalFileDir(String localFileName) {
        try {
            // Canonical paths resolve .. and symbolic links, so the prefix test compares real
            // locations.
            String basePath = new File(localFileDir).getCanonicalPath();
            String filePath = new File(localFileName).getCanonicalPath();
            // Adds a trailing separator so a sibling such as /data/in2 does not match the base
            // /data/in.
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside the directory.
            return false;
        }
    }

    /**
     * 关闭链接
     *
     * @throws FtpException
     *             业务异常
     */
    public void close() throws FtpException {
        // socket is set to null only after a successful close, so a second call does nothing.
        if (socket != null) {
            try {
                socket.close();
                socket = null;
            } catch (IOException e) {
                throw new FtpException("FTSE0003", nano);
            }
        }
    }

    public void doAnsynFtpFile(FtpBack ftpBack, FtpGetDir ftpGetDir, String ftpMethods)
            throws IOException, FtpException {
        // Runs the work on the pool created in the constructor; the caller returns at once, with
        // ftpBack and ftpMethods passed to FtpGetDirAsync.
        pool.execute(new FtpGetDirAsync(ftpBack, ftpGetDir, ftpMethods));
    }

    /* get方法 */
    public List<String> getSuccessFileList() {
        // Returns the live list, so later downloads on this instance show up in it.
        return this.successFileList;
    }

    public List<String> getFailFileList() {
        return this.failFileList;
    }

    public String getTranCode() {
        return this.tranCode;
    }

}
