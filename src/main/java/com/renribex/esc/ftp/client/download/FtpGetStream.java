/*
 * Downloads a remote file into memory over a socket and keeps the result as a byte array.
 * doGetFile runs check (opens the in-memory write stream), connect (retries with growing
 * timeouts), initAuth and auth, then, if the server says the file exists, getFile pulls it piece
 * by piece until the server flags the end. Each piece may be 3DES-decrypted and decompressed
 * before it is appended to escFileStream, whose bytes end up in fileBytes. Fields carry state
 * between the steps: nano and seq come from the server's InitDto and feed the password and key
 * derivation, and the auth reply sets piece size, sleep time and pack. doAnsynFtpFile runs the
 * same download on a pool thread through FtpGetStreamAsync.
 */
package com.renribex.esc.ftp.client.download;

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
import com.renribex.esc.ftp.client.report.FtpGetReport;
import com.renribex.esc.ftp.comm.chunk.ChunkConfig;
import com.renribex.esc.ftp.comm.constant.SysConst;
import com.renribex.esc.ftp.comm.dto.FileDownloadAuthReqDto;
import com.renribex.esc.ftp.comm.dto.FileDownloadAuthRspDto;
import com.renribex.esc.ftp.comm.dto.FileDownloadDataReqDto;
import com.renribex.esc.ftp.comm.dto.FileDownloadDataRspDto;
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
 * 文件下载/文件直接传输
 **/
public class FtpGetStream extends BaseFtp {
	private static final Logger log = LoggerFactory.getLogger(FtpGetStream.class);
//	编写测试用代码
	 public static boolean forTest ;		//forTest可以开启/关闭测试代码
	 public  static int sleepSeconds = 5;			//收取的间隔时间


	private String sysname; // 大额支付、小额支付
	private String tranCode; // 交易代码
	private String remoteFileName; // 远程文件名
	private String localFileName; // 本地文件名
	private byte[] localStream; //本地字节流
	private String targetSysname; // 目标子系统简称
	private String targetFileName; // 目标远程文件名
	private String vsysmap; // 虚拟客户端映射
	private boolean scrtFlag; // 是否加密
	private String compressMode; // 压缩标记
	private String mountNodeName; // 挂载集群节点名
	private String lastRemoteFileName;	// 上一次文件名
	private boolean pack;	//包标志
	private long fileSize;//远程文件大小

	/**
	 * Offset of the next byte to request; it starts at 0 and grows by the decoded length of each
	 * piece, after decryption and decompression.
	 */
	private long position;		//读取文件的前置位置
	private String md5;			//签名的md5
	private FtpClientConfig config;
	private Properties prop;
	private FtpGetReport report;

//	通讯部分
	private Socket socket;
	private InputStream in;
	private OutputStream out;
	//传输控制头部分
	private InitDto initDto; // 初始化信息
	private FileDownloadAuthReqDto authReqDto; // 身份认证请求报文
	private FileDownloadAuthRspDto authRspDto; // 身份认证应答报文
	private FileDownloadDataReqDto dataReqDto; // 传送数据请求报文
	private FileDownloadDataRspDto dataRspDto; // 传送数据应答报文
	//控制变量
	private long nano; // 随机数
	private String seq; // 随机序列号

	/**
	 * Pause before each piece request; each data reply replaces it, and getFile raises it to
	 * NetworkSpeedCtrlHelper's value when that is larger.
	 */
	private int sleepTime;		//网流控限流
	/**
	 * The auth reply replaces this default, and after each data reply it becomes the server's
	 * value capped by NetworkSpeedCtrlHelper.getPieceNum().
	 */
	private int nextPieceNum = SysConst.DefPieceNum;		//文件传输分块的大小
	private String fileMd5;		//读取的文件的Md5值，用于后续文件校验
	/**
	 * Stays false unless getFile ends on a reply flagged as the last chunk; the IOException path
	 * in doGetFile sets it back to false.
	 */
	private boolean targetReturn = false;		//判断结果

	/**
	 * Derived lazily from the password md5 and seq when the first encrypted piece arrives, then
	 * reused for all later pieces.
	 */
	private byte[] desKey; // 3Des加密密钥		//用于TripleDES加解密
	private int timeOutInterval = SysConst.DefConnectTimeOutInterval; // 超时间隔
	/**
	 * Number of connect attempts; attempt i waits i * timeOutInterval milliseconds, so an interval
	 * of 3000 with 3 attempts gives 3000, 6000 and 9000.
	 */
	private int timeOutRetryCount = SysConst.DefConnectTimeOutRetryCount; // 超时重试次数
	private int currTimeOut;

	 private EscFileStream escFileStream;//从网络侧获取的数据流
	 private byte[] fileBytes;
	 /**
	  * 带参构造器
	  * @param remoteFile
	  * @param tranCode
	  * @param scrtFlag
	  * @param compressFlag
	  * @param config
	  */
	public FtpGetStream(String remoteFile, String tranCode, boolean scrtFlag, boolean compressFlag, FtpClientConfig config) {
		this.config = config;
		this.remoteFileName = remoteFile;
		this.tranCode = tranCode;
		this.scrtFlag = scrtFlag;
		// compressMode stays null when compression is off, and a null mode is what goes out in the
		// requests.
		if(compressFlag){
			this.compressMode = "gzip";
		}
		this.localStream = new byte[512];
		initThreadPool( config.getAsyncPool());//开启通道
	}

	/***
	 * 带参构造器
	 * @param remoteFile  对端文件标识
	 * @param tranCode		交易代码
	 * @param mode			是否加密或压缩
	 * @param config		客户端
	 */
	public FtpGetStream(String remoteFile, String tranCode, int mode ,FtpClientConfig config) {
		boolean scrtFlag = false;
		boolean compressFlag = false;
		// 1 asks for encryption, 2 for compression and 3 for both; 0 or any other value leaves
		// both off.
		if (mode != 0) {
			if (mode == 1) {
				scrtFlag = true;
			} else if (mode == 2) {
				compressFlag = true;
			} else if (mode == 3) {
				scrtFlag = true;
				compressFlag = true;
			}
		}

		this.tranCode = tranCode;
		this.remoteFileName = remoteFile;
		this.scrtFlag = scrtFlag;
		if(compressFlag){
			this.compressMode = "gzip";
		}
		this.config = config;
		this.localStream = new byte[512];
		initThreadPool(config.getAsyncPool());//开启通道
	}

	/**
	 * 带参的构造器，不经过压缩和加密
	 * @param remoteFileName
	 * @param config
	 */
	public  FtpGetStream(String remoteFileName,String tranCode,FtpClientConfig config){
		this (remoteFileName,tranCode,false,false,config);
		//开启通道
		initThreadPool( config.getAsyncPool());
	}

	/**
	 * 检查
	 * @throws IOException,FtpException
	 *
	 */
	private void check() throws IOException,FtpException{
		// A new EscFileStream per download; it must exist before connect, which stores nano on it.
		escFileStream = new EscFileStream(localStream);
		escFileStream.openForWrite();//开启写入状态
	}

	/**
	 * 初始化Auth，对认证身份相关的报文进行初始化
	 * @throws IOException,FtpException
	 */
	private void initAuth() throws IOException,FtpException{
		authReqDto = new FileDownloadAuthReqDto();
		authReqDto.setApiVersion(config.getApiVersion());
		authReqDto.setUid(config.getUid());
		// The password is combined with the seq from the server's InitDto, so initAuth only works
		// after connect.
		authReqDto.setPasswd(PasswordHelper.convert(config.getPasswdMd5(), seq));
		authReqDto.setSysname(sysname);
		authReqDto.setFileName(remoteFileName);
		authReqDto.setTranCode(tranCode);
		authReqDto.setClientNodelistVersion(config.getNodelistVersion2());
		authReqDto.setVsysmap(vsysmap);
		authReqDto.setTargetSysname(targetSysname);
		authReqDto.setTargetFileName(targetFileName);
		authReqDto.setMountNodeName(mountNodeName);
		authReqDto.setCompressMode(compressMode);
		authReqDto.setByClient(byClient);
		authReqDto.setClientIp(config.getClientIp());
	}

	/**
	 * Runs a download with a fresh FtpGetReport.
	 */
	public boolean doGetFile() throws IOException, FtpException{
		return doGetFile(true, new FtpGetReport());
	}

	/**
	 * 客户端远程调用该方法来实现文件下载
	 * @param ifUpateNodeList
	 * @param report
	 * @return
	 * @throws FtpException
	 */
	public boolean doGetFile(boolean ifUpateNodeList, FtpGetReport report) throws FtpException{
		this.report = report;
		try {
			check();	//开启写入流
			connect();	//连接至服务端
			report.setSussConnect(true);
			initAuth();	//对报文进行初始化
			auth();		//进行身份认证和文件加载
			report.setAuth(true);
			boolean fileExists = authRspDto.isFileExists();	//获取文件存在标志
			report.setFileExists(fileExists);
			// Pushes the node list and vsysmap from the auth reply into config even when the file
			// is missing.
			updateConfig();//更新本地配置

			//判断远程文件是否存在
			if(!fileExists){
				log.warn("nano:{}#文件不存在!#ipPort:{}:{}", nano, config.getServerIp(), config.getPort());
				report.setSussGetFile(false);
				return false;
			}
			getFile(); // 从网络侧获取的流文件
			// fileMd5 was taken from the final data reply inside getFile.
			escFileStream.finish(fileMd5);//关闭写出，计算md5
			report();//上报完成状态
		} catch (IOException e) {
			log.error("IOException err", e);
			targetReturn = false;
		} catch (FtpException e) {
			log.debug("nano:{}#下载失败#errCode:{},errMsg:{}", e.getNano(), e.getCode(),e.getMessage(), e);
			throw e;
		} finally {
			// Runs on every path; updateConfig does nothing if no auth reply was ever read.
			close();
			updateConfig();
		}
		report.setSussGetFile(targetReturn);
		return targetReturn;
	}

	/**
	 * 下载文件前刷新连接配置，重新连接
	 * @throws FtpException
	 * @throws IOException
	 */
	private void reConnectCheck() throws IOException, FtpException {
		String targetAddr = authRspDto.getTargetNodeAddr();
		if(null != targetAddr && !"1".equals(targetAddr)){	//前后连接ip不一致
			try {
				socket.close();	//close原连接
			} catch (Exception e){

			}
			String[] ippt = targetAddr.split(":");
			String ip = ippt[0].trim();
			int port = Integer.parseInt(ippt[1]);		//解析新服务端地址
			escFileStream.close();	//关闭数据通道

			//重新建立连接
			connect2(ip, port);
			report.setNano(nano);
			report.setSussConnect(true);
			initAuth();
			auth();	//身份验证与文件加载
		}
	}
//	连接直远端
	private void connect2(String ip, int port) throws IOException, FtpException {
		log.info("开始重新建立传输连接{}:{}", ip, port);
		for(int i=1; i<=timeOutRetryCount; i++) {
			try {
				currTimeOut = i * timeOutInterval;
				connect2(currTimeOut,ip, port);
				break;//若连接失败则进入catch逻辑
			} catch (IOException e) {
//			若连接失败则多次尝试连接， 直至超时
				log.debug("nano:{}#connect failed#addr:{}:{}#超时次数:{}, 时间:{}", nano, ip, port, i, currTimeOut, e);
				if(i == timeOutRetryCount) {
					throw e;
				}
			}
		}
//		通信
		in = socket.getInputStream();
		out = socket.getOutputStream();
		// The server's first message is an InitDto, whose nano and seq identify the new session.
		initDto = readDtoAndCheck(socket, in, InitDto.class);
		nano = initDto.getNano();
		seq = initDto.getSeq();

		escFileStream.setNano(nano);
		escFileStream.setPropAddr(ip + ":" + port);
	}
	/**
	 * 进行连接
	 * @param timeout
	 * @param ip
	 * @param port
	 */
	private void connect2(int timeout, String ip, int port) throws IOException, FtpException {
		socket = new Socket();
		SocketAddress socketAddress = new InetSocketAddress(ip, port);
		socket.connect(socketAddress, timeout);//直连至目标地址
	}

	/**
	 * 下载完成后告诉服务端
	 * @throws IOException
	 */
	private void report() throws IOException {
		// An empty data request flagged as both last chunk and end tells the server the download
		// is finished.
		FileDownloadDataReqDto dataReqDto = new FileDownloadDataReqDto();
		ChunkConfig chunkConfig = new ChunkConfig();
		chunkConfig.setLastChunk(true);
		chunkConfig.setEnd(true);
		DtoStreamChunkHelper.writeAndFlushDto(out, dataReqDto, chunkConfig);
	}

	/**
	 * A null or empty client IP fails with FTSE2515, as does one that NetUtil.checkLocalIp
	 * rejects.
	 */
	private void ipCheck() throws FtpException{
		String clientIp = config.getClientIp();
		if (StringUtils.isNotEmpty(clientIp)) {
			if(!NetUtil.checkLocalIp(clientIp)) {
				log.debug("客户端IP地址校验失败，IP：{}", clientIp);
				throw new FtpException("FTSE2515", "客户端IP地址校验失败，IP："+clientIp);
			} else {
				log.debug("客户端IP地址校验成功，IP：{}", clientIp);
			}
		} else {
			log.debug("客户端IP地址校验失败，IP：{}", clientIp);
			throw new FtpException("FTSE2515", "客户端IP地址校验失败，IP："+clientIp);
		}
	}
	private void updateConfig() throws FtpException {
		if (authRspDto == null) {
			return;
		}
		config.updateConfig(
				authRspDto.getNodeList(),
				authRspDto.getServerNodelistVersion(),
				authRspDto.getVsysmap()
		);
	}
	/**
	 * 连接至远程FTP，具有重试功能
	 * @throws IOException
	 * @throws FtpException
	 */
	private void connect() throws IOException,FtpException{
		log.info("开始建立传输连接{}:{}", config.getServerIp(), config.getPort());
		// The configured connect timeout replaces the default interval before the retries start,
		// and connect2 later uses the same value.
		this.timeOutInterval = config.getConnectTimeout();
		for(int i=1; i<=timeOutRetryCount; i++) {
			try {
				currTimeOut = i * timeOutInterval;
				connect(currTimeOut);
				break;//若连接失败则进入catch逻辑
			} catch (IOException e) {
				//若连接失败则多次尝试连接， 直至超时
				log.debug("nano:{}#connect failed#addr:{}:{}#超时次数:{}, 时间:{}", nano, config.getServerIp(),
						config.getPort(), i, currTimeOut, e);
				// Only the last failed attempt rethrows; earlier failures are logged and retried
				// with a longer timeout.
				if(i == timeOutRetryCount) {
					throw e;
				}
			}
		}

		in = socket.getInputStream();
		out = socket.getOutputStream();
		initDto = readDtoAndCheck(socket, in, InitDto.class);
		nano = initDto.getNano();
		seq = initDto.getSeq();

		escFileStream.setNano(nano);
	}


	private void connect(int timeout) throws IOException,FtpException{
		socket = new Socket();
		SocketAddress socketAddress = new InetSocketAddress(config.getServerIp(),config.getPort());
		socket.connect(socketAddress, timeout);
	}

	/**
	 * 开始身份认证
	 */
	private void auth() throws IOException, FtpException {
		DtoStreamChunkHelper.writeAndFlushDto(out, authReqDto);	//写出身份认证信息
		// A reply that fails authentication becomes an FtpException carrying the server's code,
		// nano and message.
		authRspDto = readDtoAndCheck(socket, in, FileDownloadAuthRspDto.class);
		if (!authRspDto.isAuth()) {		//若服务端认定身份无效则抛出异常
			throw new FtpException(authRspDto.getErrCode(), authRspDto.getNano(), authRspDto.getErrMsg());
		}
		// These values drive the piece size, the pause before the first request and the pack flag.
		nextPieceNum = authRspDto.getPieceNum();
		sleepTime = authRspDto.getSleepTime();
		pack = authRspDto.isPack();
		escFileStream.setPropFileSize(authRspDto.getFileSize());
		escFileStream.setPropFileVersion(authRspDto.getFileVersion());
	}

	private  void  getFile() throws IOException,FtpException{
		FileDownloadDataRspDto dataRspDto;
		boolean finish;
		do{
			if(forTest) ThreadSleepUtil.sleepSecondIngoreEx(sleepSeconds);
			//更新sleep时间
			sleepTime = Math.max(sleepTime, NetworkSpeedCtrlHelper.getSleepTime());
			if (sleepTime > 0) {
				ThreadSleepUtil.sleepIngoreEx(sleepTime);
			}
			// Each request carries the current position so the server knows where to continue.
			FileDownloadDataReqDto dataReqDto = new FileDownloadDataReqDto(position);
			dataReqDto.setByClient(byClient);
			dataReqDto.setCompressMode(compressMode);
			dataReqDto.setScrt(scrtFlag);
			dataReqDto.setPieceNum(nextPieceNum);

			DtoStreamChunkHelper.writeAndFlushDto(out, dataReqDto);	//发送分片请求
			dataRspDto = readDtoAndCheck(socket, in, FileDownloadDataRspDto.class);
			log.debug("nano:{}#完成分片下载#position:{},contLen:{},readLen:{}", nano, position, dataRspDto.getContLen(), dataRspDto.getReadLen());
			//更新参数
			nextPieceNum = dataRspDto.getPieceNum();
			nextPieceNum = Math.min(nextPieceNum, NetworkSpeedCtrlHelper.getPieceNum());
			sleepTime = dataRspDto.getSleepTime();
			byte[] fileCont = dataRspDto.getFileCont();	// 文件内容
			// A null or empty piece leaves position unchanged, and the loop goes on until an end
			// flag arrives.
			if (fileCont != null && fileCont.length > 0) {
				if (dataRspDto.isScrt()) {	// 是否解密
					if (desKey == null) {
						desKey = DesKeyHelper.convert(config.getPasswdMd5(), seq);
					}
					// decompress receives the decrypted bytes, so these two steps cannot swap.
					fileCont = Des.decrypt3DES(fileCont, desKey);
				}

				String compressMode = dataRspDto.getCompressMode();	// 是否解压缩
				if (compressMode != null) {
					fileCont = decompress(fileCont, compressMode);
				}
				escFileStream.write(fileCont, fileCont.length);	// 写入文件
				// Example: pieces that decode to 1024 and 300 bytes move position from 0 to 1024
				// and then to 1324.
				position += fileCont.length;	//移动文件读写指针
			}
			// Either flag stops the loop, but only lastChunk counts as success below, so a reply
			// with only end set gives false.
			finish = dataRspDto.isEnd() || dataRspDto.isLastChunk();
		} while(!finish);

		// Copies the bytes before close clears escFileStream.
		setFileBytes();
		targetReturn = dataRspDto.isLastChunk();
		fileMd5 = dataRspDto.getMd5();
	}
	/**
	 * Both fields are set to null, so a second call does nothing; if closing the socket fails,
	 * FTSE0003 is thrown and escFileStream is not closed.
	 */
	public void close() throws FtpException {
		if (socket != null) {
			try {
				socket.close();
				socket = null;
			} catch (IOException e) {
				throw new FtpException("FTSE0003", nano);
			}
		}
		if (escFileStream != null) {
			escFileStream.close();
			escFileStream = null;
		}
	}

	/**
	 * The download that runs is the ftpGetStream argument, on the thread pool set up by the
	 * constructors.
	 */
	public void doAnsynFtpFile(FtpBack ftpBack,FtpGetStream ftpGetStream,String ftpMethods) throws FtpException {
			//开启异步传输
			pool.execute(new FtpGetStreamAsync(ftpBack,ftpGetStream,ftpMethods));
	}


//	get与set方法

	public byte[] getFileBytes() {
		return fileBytes;
	}

	/**
	 * fileBytes stays null when the download never reached the end of getFile.
	 */
	private  void  setFileBytes(){
		if(escFileStream!=null){
			fileBytes=escFileStream.getFileBytes();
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

	public boolean isPack() {
		return pack;
	}

}
