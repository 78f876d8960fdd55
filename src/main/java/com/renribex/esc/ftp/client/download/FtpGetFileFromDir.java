/*
 * Downloads a remote file over a socket into a local file, resuming from a saved offset when the
 * local copy and the server agree. doGetFile runs the steps in order: check loads the local
 * properties, connect opens the socket and reads the init packet that supplies nano and seq,
 * initAuth and auth send the credentials and reconcile the temporary file, reConnectCheck may
 * switch to another node, and getFile requests pieces until the server marks the end. In piece
 * mode a WriteContentThread takes pieces from a blocking queue and decrypts, decompresses and
 * writes them while the main thread keeps requesting. The writer's failure is handed back through
 * the shared ex field after a join.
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
import com.renribex.esc.ftp.client.helper.DesKeyHelper;
import com.renribex.esc.ftp.client.helper.NetworkSpeedCtrlHelper;
import com.renribex.esc.ftp.client.helper.PasswordHelper;
import com.renribex.esc.ftp.client.report.FtpGetReport;
import com.renribex.esc.ftp.comm.chunk.ChunkConfig;
import com.renribex.esc.ftp.comm.constant.SysConst;
import com.renribex.esc.ftp.comm.dto.FileDownloadDirAuthReqDto;
import com.renribex.esc.ftp.comm.dto.FileDownloadDirAuthRspDto;
import com.renribex.esc.ftp.comm.dto.FileDownloadDirDataReqDto;
import com.renribex.esc.ftp.comm.dto.FileDownloadDirDataRspDto;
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
 * 此类用于下载文件
 */
public class FtpGetFileFromDir extends BaseFtp {

	private static final Logger log = LoggerFactory.getLogger(FtpGetFileFromDir.class);
	public static boolean forTest = false;
	public static int sleepSeconds = 5;
	private String sysname; // 系统名
	private String tranCode; //交易码
	private String remoteFileName;// 原始文件名
	private String localFileName;// 客户文件名
	private String targetSysname;// 目标系统名
	private String targetFileName;// 目标文件名
	private String vsysmap;
	private boolean scrtFlag;// 是否加密
	private String compressMode; //压缩模式
	private String mountNodeName;// 挂载节点名
	private String lastRemoteFileName; // 上次下载的远程文件名


	/** 
	 * 是否为组合文件一次传输
	 * 是否压缩由服务端确定
	 */
	private boolean pack;
	/** 是否分片读取 */
	private boolean pieceFlag;
	/** 文件大小 */
	private long fileSize;
	/** 临时文件大小 */
	private long position;
	/** 文件MD5码 */
	private String md5;
	/** 文件信息类 */
	private EscFile escFile;

	private FtpClientConfig config;
	private Properties prop;
	/**
	 * Set by doGetFile to the caller's report and filled in as each step succeeds or fails.
	 */
	private FtpGetReport report;

	/**
	 * Replaced by a fresh Socket on every connect attempt; in and out are taken from it only after
	 * a connection succeeds.
	 */
	private Socket socket;
	private InputStream in;
	private OutputStream out;

	private InitDto initDto;
	/**
	 * Built by initAuth and rebuilt after a reconnect, because the password field depends on the
	 * seq of the current connection.
	 */
	private FileDownloadDirAuthReqDto authReqDto;
	/**
	 * Stays null until auth reads a response, which is why updateConfig checks it before use.
	 */
	private FileDownloadDirAuthRspDto authRspDto;
	private FileDownloadDirDataReqDto dataReqDto;
	private FileDownloadDirDataRspDto dataRspDto;
	/** 连接标识 */
	private long nano;
	/** 种子标识 */
	private String seq;
	/** 发送停顿时间 */
	private int sleepTime;
	/** 下一片数据大小 */
	private int nextPieceNum = SysConst.DefPieceNum;
	/** 文件完成MD5校验码 */
	private String fileMd5;
	/** 下载完成标志 */
	private boolean targetReturn = false;
	/** 文件加密密钥 */
	private byte[] desKey;

	/** 超时间隔 */
	private int timeOutInterval = SysConst.DefConnectTimeOutInterval;
	/** 超时——重试次数 */
	private int timeOutRetryCount = SysConst.DefConnectTimeOutRetryCount;
	/** 当前超时时间 */
	private int currTimeOut;

	/** 分片处理线程的阻塞队列 */
	private BlockingQueue<FileContent> fileContQueue = new LinkedBlockingDeque<FileContent>();
	/** 异常参数 */
	private Exception ex;
	/** 处理线程是否运行 */
	private boolean writeFlag = true;
	/** 分片处理线程 */
	private WriteContentThread writeContent;
	/** 下载开始时间 */
	private long startTime = 0;

	/**
	 * Sets only the four given fields, so tranCode, compressMode and pieceFlag keep their defaults
	 * (null, null, false).
	 */
	private FtpGetFileFromDir(String remoteFile, String localFile, boolean scrtFlag, FtpClientConfig config)
			throws FtpException {
			this.config = config;
			this.remoteFileName = remoteFile;
			this.localFileName = localFile;
			this.scrtFlag = scrtFlag;
	}

	/**
	 * 下载一个文件,无加密，无压缩，无分片
	 * @param remoteFileName 原始文件名
	 * @param localFileName 客户文件名
	 * @param tranCode 交易码
	 * @param config 配置文件
	 */
	public FtpGetFileFromDir(String remoteFileName, String localFileName, String tranCode, FtpClientConfig config) {
		// All three flags are false, so compressMode stays null and getFile writes each response
		// directly without a writer thread.
		this(remoteFileName, localFileName, tranCode, false, false, false, config);
	}

	/**
	 * 下载一个文件
	 *
	 * @param remoteFileName 原始文件名
	 * @param localFileName 客户文件名
	 * @param tranCode 交易码
	 * @param scrtFlag 是否加密
	 * @param compressFlag 是否压缩
	 * @param pieceFlag 是否分片读取
	 * @param config 配置文件
	 */
	public FtpGetFileFromDir(String remoteFileName, String localFileName, String tranCode, boolean scrtFlag,
						   boolean compressFlag, boolean pieceFlag, FtpClientConfig config) {
		this.remoteFileName = remoteFileName;
		this.localFileName = localFileName;
		this.tranCode = tranCode;
		this.scrtFlag = scrtFlag;
		this.pieceFlag = pieceFlag;
		// Compression is requested as "gzip"; otherwise compressMode stays null and is sent as
		// null in both the auth and the data requests.
		if (compressFlag) {
			this.compressMode = "gzip";
		}
		this.config = config;
	}

	/**
	 * 下载一个文件
	 *
	 * @param remoteFileName 原始文件名
	 * @param localFileName 客户文件名
	 * @param tranCode 交易码
	 * @param mode
	 *          <p>0--无加密,无压缩,无分片</p>
	 *          <p>1--加密</p>
	 *          <p>2--压缩</p>
	 *          <p>3--加密压缩</p>
	 *          <p>4--分片读取</p>
	 *          <p>5--加密分片读取</p>
	 *          <p>6--压缩分片读取</p>
	 *          <p>7--加密压缩分片读取</p>
	 * @param config 配置文件
	 */
	public FtpGetFileFromDir(String remoteFileName, String localFileName, String tranCode, int mode, FtpClientConfig config) {
		boolean scrtFlag = false;
		boolean compressFlag = false;
		boolean pieceFlag = false;
		// The mode works as bit flags: 1 is encryption, 2 is compression and 4 is piece reading,
		// so 6 = 2 + 4 sets compressFlag and pieceFlag. Any value outside 0 to 7 leaves all three
		// false.
		if (mode != 0) {
			if (mode == 1) {
				scrtFlag = true;
			} else if (mode == 2) {
				compressFlag = true;
			} else if (mode == 3) {
				scrtFlag = true;
				compressFlag = true;
			} else if (mode == 4) {
				pieceFlag = true;
			} else if (mode == 5) {
				scrtFlag = true;
				pieceFlag = true;
			} else if (mode == 6) {
				compressFlag = true;
				pieceFlag = true;
			} else if (mode == 7) {
				scrtFlag = true;
				compressFlag = true;
				pieceFlag = true;
			}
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
	}

	/**
	 * 加载本地文件属性，获取断点位置
	 *
	 * @throws IOException
	 * @throws FtpException
	 */
	private void check() throws IOException, FtpException {
		// The position loaded here is the resume offset proposed to the server in the auth request
		// and then checked by auth.
		escFile = new EscFile(localFileName);
		escFile.loadFileProperties();
		position = escFile.getPropPosition();
	}

	/**
	 * 初始化授权包对象
	 */
	private void initAuth() throws IOException, FtpException {
		this.authReqDto = new FileDownloadDirAuthReqDto();
		authReqDto.setTags(String.valueOf(1811281910L));
		authReqDto.setApiVersion(config.getApiVersion());
		// 用户信息
		authReqDto.setUid(config.getUid());
		// The password is derived from the seq sent in the init packet, so this must run after
		// connect and again after every reconnect.
		authReqDto.setPasswd(PasswordHelper.convert(config.getPasswdMd5(), this.seq));
		// 访问服务地址信息
		authReqDto.setSysname(sysname);
		authReqDto.setFileName(remoteFileName);
		authReqDto.setClientFileName(localFileName);
		authReqDto.setTranCode(tranCode);
		authReqDto.setClientNodelistVersion(this.config.getNodelistVersion2());
		authReqDto.setVsysmap(vsysmap);
		authReqDto.setTargetSysname(targetSysname);
		authReqDto.setTargetFileName(targetFileName);
		authReqDto.setMountNodeName(mountNodeName);

		authReqDto.setCompressMode(compressMode);

		authReqDto.setByClient(byClient);
		authReqDto.setClientIp(this.config.getClientIp());
		// Sends the local resume offset so the server can answer with the MD5 of that prefix,
		// which auth compares with the temporary file.
		authReqDto.setPropPosition(position);
	}

	/**
	 * 下载
	 *
	 * @throws IOException
	 * @throws FtpException
	 */
	public boolean doGetFile() throws IOException, FtpException {
		// A timeout of 0 turns off the time limit in getFile.
		return this.doGetFile(true, new FtpGetReport(), 0);
	}

	/**
	 * 下载
	 *
	 * @param timeout 下载超时时间
	 * @throws IOException
	 * @throws FtpException
	 */
	public boolean doGetFile(long timeout) throws IOException, FtpException {
		// The timeout is given in seconds and passed on in milliseconds, so 30 becomes 30000.
		this.startTime = System.currentTimeMillis();
		return this.doGetFile(true, new FtpGetReport(), timeout * 1000);
	}

	/**
	 * 下载
	 *
	 * @param timeout 下载超时时间
	 * @param deleteFlag 未使用
	 * @throws IOException
	 * @throws FtpException
	 */
	public boolean doGetFile(long timeout, boolean deleteFlag) throws IOException, FtpException {
		return this.doGetFile(timeout);
	}

	/**
	 * 读取文件
	 *
	 * @param ifUpateNodeList 是否升级节点文件
	 * @param report 统计信息
	 * @param timeout 下载超时时间
	 * @return 是否读取成功，目的端处理是否成功
	 * @throws FtpException
	 */
	public boolean doGetFile(boolean ifUpateNodeList, FtpGetReport report, long timeout) throws FtpException {
		// The order matters: check must create escFile before connect stores nano in it, and auth
		// needs the streams and seq that connect sets.
		this.report = report;
		this.startTime = System.currentTimeMillis();
		try {
			check();
			connect();
			report.setSussConnect(true);
			initAuth();
			auth();
			reConnectCheck();
			report.setAuth(true);
			// Read only after reConnectCheck, so the answer comes from whichever node the download
			// finally uses.
			boolean fileExists = authRspDto.isFileExists();
			report.setFileExists(fileExists);
			// Saves the server's node list before the existence test, so it is kept even when the
			// method returns false for a missing file.
			updateConfig();
			if (!fileExists) {
				log.warn("nano:{}#文件不存在!#ipPort:{}:{}", nano, config.getServerIp(), config.getPort());
				report.setSussGetFile(false);
				return false;
			}
			getFile(timeout);
			// The file is finished with the MD5 from the last data response, and only then is the
			// end packet sent to the server.
			escFile.finish(fileMd5);
			report();

		}
		catch(IOException e){
			log.error("IOException err",e);
			targetReturn = false;
			report.setErrCode(FtpErrCode.SocketIOError);
			report.setErrMsg(e.getMessage());
		}
		catch (FtpException e) {
			log.debug("nano:{}#下载失败#errCode:{},errMsg:{}", new Object[] {e.getNano(), e.getCode(), e.getMessage(), e});
			report.setErrCode(e.getCode());
			report.setErrMsg(e.getMessage());
			throw e;
		}
		finally {
			close();
			updateConfig();
		}
		// True only when the last data response was flagged as the last chunk.
		report.setSussGetFile(targetReturn);
		return targetReturn;
	}

	/**
	 * 重新连接，目的端在地址信息不为空时用于重新连接
	 *
	 * @throws IOException
	 * @throws FtpException
	 */
	private void reConnectCheck() throws IOException, FtpException {
		String targetAddr = authRspDto.getTargetNodeAddr();
		// The value "1" and null both mean staying on the current node; anything else is read as
		// host:port, so host:8021 gives port 8021.
		if (null != targetAddr && !"1".equals(targetAddr)) {
			// target连接地址不为空,重新连接
			try {
				// A failure while closing the old socket is ignored so that the reconnect can
				// still proceed.
				socket.close();
			} catch (Exception e) {
			}

			String[] ippt = targetAddr.split(":");
			String ip = ippt[0].trim();
			int port = Integer.parseInt(ippt[1]);
			// The local file is closed here because the auth on the new node calls openForWrite
			// again and recomputes the position.
			escFile.close();
			connect2(ip, port);
			report.setNano(nano);
			report.setSussConnect(true);

			initAuth();
			auth();
		}

	}

	/**
	 * 建立连接,重连
	 *
	 * @param ip
	 * @param port
	 * @throws IOException
	 * @throws FtpException
	 */
	private void connect2(String ip, int port) throws IOException, FtpException {
		log.info("开始重新建立传输连接{}:{}", ip, port);
		// Each attempt waits longer than the last: attempt i uses i times timeOutInterval, so an
		// interval of 3000 ms with three retries tries 3000, 6000 and 9000 ms. The last failure is
		// rethrown.
		for (int i = 1; i <= timeOutRetryCount; i++) {
			try {
				currTimeOut = i * timeOutInterval;
				connect2(currTimeOut, ip, port);
				break;
			} catch (IOException e) {
				// 获取超时异常信息进行记录
				log.debug("nano:{}#connect failed#addr:{}:{}#超时次数:{}, 时间:{}", new Object[] {nano, ip, port, i, currTimeOut,
						e});
				if (i == this.timeOutRetryCount) {
					throw e;
				} else {
					continue;
				}
			}
		}
		this.in = socket.getInputStream();
		this.out = socket.getOutputStream();
		// The server sends an InitDto first on every new connection, and its nano and seq replace
		// the values from the previous node.
		initDto = readDtoAndCheck(socket, in, InitDto.class);
		nano = initDto.getNano();
		seq = initDto.getSeq();
		escFile.setNano(nano);
		// Stores the new node's address in the local file properties along with the new nano.
		escFile.setPropAddr(ip + ":" + port);
	}

	private void connect2(int timeout, String ip, int port) throws IOException, FtpException {
		// A new Socket is needed for each attempt because a socket whose connect has failed cannot
		// be connected again.
		socket = new Socket();
		SocketAddress socketAddress = new InetSocketAddress(ip, port);
		socket.connect(socketAddress, timeout);
	}

	/**
	 * 客户端IP校验
	 *
	 * @throws FtpException
	 */
	private void ipCheck() throws FtpException {
		// Fails with FTSE2515 both when no client IP is configured and when NetUtil.checkLocalIp
		// rejects the configured one.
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
	 * 传输正常完成，通知服务端结束
	 *
	 * @throws IOException
	 */
	private void report() throws IOException {
		// An empty data request with both lastChunk and end set tells the server that the client
		// has finished.
		FileDownloadDirDataReqDto dataReqDto = new FileDownloadDirDataReqDto();
		ChunkConfig chunkConfig = new ChunkConfig();
		chunkConfig.setLastChunk(true);
		chunkConfig.setEnd(true);
		DtoStreamChunkHelper.writeAndFlushDto(this.out, dataReqDto, chunkConfig);
	}

	/**
	 * 更新配置文件
	 *
	 * @throws FtpException
	 */
	private void updateConfig() throws FtpException {
		// Null when the run failed before an auth response arrived, so there is nothing to save.
		if (authRspDto == null) {
			return;
		}
		this.config.updateConfig(authRspDto.getNodeList(), authRspDto.getServerNodelistVersion(),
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
		// The configured connect timeout replaces the default interval, and connect2 later reuses
		// it.
		timeOutInterval = config.getConnectTimeout();
		for (int i = 1; i <= this.timeOutRetryCount; i++) {
			try {
				currTimeOut = i * this.timeOutInterval;
				connect(currTimeOut);
				break;
			}
			catch (IOException e) {
				// 获取超时异常信息进行记录
				log.debug("nano:{}#connect failed#addr:{}:{}#超时次数:{}, 时间:{}", new Object[] {nano, config.getServerIp(),
						config.getPort(), i, currTimeOut, e});
				// Only the final failure is thrown; earlier ones are logged and retried with a
				// longer timeout.
				if (i == this.timeOutRetryCount) {
					throw e;
				} else {
					continue;
				}
			}
		}
		this.in = socket.getInputStream();
		this.out = socket.getOutputStream();
		initDto = readDtoAndCheck(socket, in, InitDto.class);
		nano = initDto.getNano();
		seq = initDto.getSeq();
		escFile.setNano(nano);
	}

	/**
	 * @param timeout 超时时间（毫秒）
	 * @throws IOException
	 * @throws FtpException
	 */
	private void connect(int timeout) throws IOException, FtpException {
		socket = new Socket();
		SocketAddress socketAddress = new InetSocketAddress(config.getServerIp(), config.getPort());
		socket.connect(socketAddress, timeout);
	}

	/**
	 * 鉴权
	 *
	 * @throws IOException
	 * @throws FtpException
	 */
	private void auth() throws IOException, FtpException {
		// A response whose auth flag is false becomes a FtpException that carries the server's own
		// code, nano and message.
		DtoStreamChunkHelper.writeAndFlushDto(out, authReqDto);
		authRspDto = readDtoAndCheck(socket, in, FileDownloadDirAuthRspDto.class);
		if (!authRspDto.isAuth()) {
			throw new FtpException(authRspDto.getErrCode(), authRspDto.getNano(), authRspDto.getErrMsg());
		}
		// The server's piece size, pause and pack flag become the starting values for getFile.
		nextPieceNum = authRspDto.getPieceNum();
		sleepTime = authRspDto.getSleepTime();
		pack = authRspDto.isPack();
		//位置校验
		position = escFile.openForWrite(position);
		if(position > 0) {
			String tmpFileMd5 = MD5Util.md5(new File(escFile.getTmpFileName()));
			if(tmpFileMd5.equals(authRspDto.getTmpMd5())) {
				//内容没有问题
				escFile.reMd5ForWrite(position);
			}else {
				//内容不对，清空
				log.info("nano:{}#flowNo:{}#文件内容不一致,重新下载",nano);
				position = escFile.cleanContentForWrite();
			}
		}else {
			position = escFile.cleanContentForWrite();
		}
		escFile.setPropFileSize(authRspDto.getFileSize());
		escFile.setPropFileVersion(authRspDto.getFileVersion());
	}

	/**
	 * 读取文件
	 *
	 * @param timeout 下载超时时间（毫秒）
	 * @throws IOException
	 * @throws FtpException
	 */
	private void getFile(long timeout) throws IOException, FtpException {
		// 启动写入线程
		if (pieceFlag) {
			// A writer thread is started only in piece mode; otherwise each response is written on
			// this thread.
			writeContent = new WriteContentThread();
			writeContent.start();
		}
		FileDownloadDirDataRspDto dataRspDto;
		// 开始接收文件
		do {
			// 判断是否超时
			if (timeout > 0 && startTime > 0 && System.currentTimeMillis() - startTime > timeout) {
				log.error("nano:{}#文件传输过程超过设定时间：#timeout:{}", nano, timeout);
				throw new FtpException("FTSE3014");
			}
			// The pause is the larger of the server's value and the global speed-control value.
			sleepTime = Math.max(sleepTime, NetworkSpeedCtrlHelper.getSleepTime());
			if (sleepTime > 0) {
				ThreadSleepUtil.sleepIngoreEx(sleepTime);
			}
			// Each request carries the current position so the server sends the bytes that follow
			// it.
			FileDownloadDirDataReqDto dataReqDto = new FileDownloadDirDataReqDto(position);
			dataReqDto.setByClient(byClient);

			dataReqDto.setCompressMode(this.compressMode);

			dataReqDto.setScrt(scrtFlag);
			dataReqDto.setPieceNum(nextPieceNum);
			DtoStreamChunkHelper.writeAndFlushDto(out, dataReqDto);
			dataRspDto = readDtoAndCheck(socket, in, FileDownloadDirDataRspDto.class);
			log.debug("nano:{}#完成分片下载#position:{},contLen:{},readLen:{}", nano, position, dataRspDto.getContLen(),
					dataRspDto.getReadLen());

			nextPieceNum = dataRspDto.getPieceNum();
			// The next piece size is the smaller of the server's suggestion and the global
			// speed-control limit.
			nextPieceNum = Math.min(nextPieceNum, NetworkSpeedCtrlHelper.getPieceNum());
			sleepTime = dataRspDto.getSleepTime();
			// 将内容存入阻塞队列，由写线程写入文件
			if (pieceFlag) {
				// In piece mode the position advances by the server's readLen, with -1 meaning no
				// advance, because the bytes are written later by the writer thread.
				if (dataRspDto.getReadLen() != -1) {
					position = position + dataRspDto.getReadLen();
				}
				byte[] newFileCont = null;
				if (dataRspDto.getFileCont() != null && dataRspDto.getFileCont().length > 0) {
					// The content is copied into a new array so the queued piece does not share
					// the response's array.
					newFileCont = new byte[dataRspDto.getFileCont().length];
					System.arraycopy(dataRspDto.getFileCont(), 0, newFileCont, 0, newFileCont.length);
				}
				try {
					// The piece is marked last on the same condition that ends this loop, so the
					// writer stops after the final piece.
					fileContQueue.put(new FileContent(newFileCont, dataRspDto.isLastChunk() || dataRspDto.isEnd(), dataRspDto.isScrt(),
							dataRspDto.getCompressMode()));
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				// 写文件
				byte[] fileCont = dataRspDto.getFileCont();
				if (fileCont != null && fileCont.length > 0) {
					// 加密处理
					if (dataRspDto.isScrt()) {
						if (desKey == null || desKey.length == 0) {
							// The key is derived from the password MD5 and seq on first use and
							// then cached in desKey.
							desKey = DesKeyHelper.convert(config.getPasswdMd5(), seq);
						}
						// Decryption comes before decompression; in the reverse order the
						// ciphertext would be passed to decompress.
						fileCont = Des.decrypt3DES(fileCont, desKey);
					}
					// 解压处理
					String compressMode = dataRspDto.getCompressMode();
					if (compressMode != null) {
						fileCont = decompress(fileCont, compressMode); // 解压
					}
					escFile.write(fileCont, fileCont.length);
					// Here the position advances by the length actually written after
					// decompression.
					position = position + fileCont.length;
					// Saving the properties after each piece keeps the resume offset current if
					// the transfer breaks.
					escFile.saveFileProperties(false);
				}
			}
		} while (!(dataRspDto.isEnd() || dataRspDto.isLastChunk()));
		if (pieceFlag && writeContent != null) {
			try {
				// Waits until the writer has written every queued piece before its error is
				// checked and the file is finished.
				writeContent.join();
			} catch (InterruptedException e) {
			}
		}
		// The writer's error is rethrown as it is when it is a FtpException or an IOException; any
		// other exception is wrapped as FileReadError.
		if (pieceFlag && ex != null) {
			if (ex instanceof FtpException) {
				throw (FtpException) ex;
			} else if (ex instanceof IOException) {
				throw (IOException) ex;
			} else {
				throw new FtpException(FtpErrCode.FileReadError, nano, ex);
			}
		}
		// A stream that ends with the end flag but without lastChunk makes the download report
		// false.
		targetReturn = dataRspDto.isLastChunk();
		fileMd5 = dataRspDto.getMd5();
	}

	/**
	 * 关闭流
	 *
	 * @throws FtpException
	 */
	public void close() throws FtpException {
		// Closes the socket, then the local file, and then interrupts a writer that is still
		// blocked waiting on the queue. A failure to close the socket becomes FTSE0003.
		if (socket != null) {
			try {
				socket.close();
				socket = null;
			} catch (IOException e) {
				throw new FtpException("FTSE0003", nano);
			}
		}
		if (escFile != null) {
			escFile.close();
			escFile = null;
		}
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

	public boolean isPack() {
		return pack;
	}


	/**
	 * 获取是否分片读取的标志
	 *
	 * @return 是否分片读取的标志
	 */
	public boolean isPieceFlag() {
		return pieceFlag;
	}

	/**
	 * 设置是否分片读取的标志
	 *
	 * @param pieceFlag 是否分片读取的标志
	 */
	public void setPieceFlag(boolean pieceFlag) {
		this.pieceFlag = pieceFlag;
	}

	/**
	 * 获取报告参数
	 *
	 * @return 报告参数
	 */
	public FtpGetReport getReport() {
		return report;
	}

	/**
	 * 设置报告参数
	 *
	 * @param report 报告参数
	 */
	public void setReport(FtpGetReport report) {
		this.report = report;
	}

	/**
	 * FileContent类，用于分片读写文件时传递参数
	 */
	private class FileContent {
		/** 文件内容 */
		private byte[] fileCont;
		/** 是否是最后一片 */
		private boolean isLastChunk;
		private boolean isScrt;
		private String compressMode;

		/**
		 * Each piece carries its own encryption and compression flags taken from its response, so
		 * the writer handles each piece by its own flags.
		 */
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
	 * 文件写入的线程类，负责解密、解压并写入文件
	 */
	private class WriteContentThread extends Thread {
		/**
		 * Consumes pieces in queue order, so bytes reach the file in the order they were received.
		 */
		@Override
		public void run() {
			try {
				FileContent rspDto;
				do {
					// take blocks until the main loop queues a piece, or throws
					// InterruptedException when close interrupts the thread.
					rspDto = fileContQueue.take();
					byte[] fileCont = rspDto.getFileCont();
					log.debug((fileCont == null ? 0 : fileCont.length) + "");
					if (fileCont != null && fileCont.length > 0) {
						if (rspDto.isScrt()) {
							// The key is derived from the password MD5 and seq when first needed
							// and then shared through desKey.
							if (desKey == null) {
								desKey = DesKeyHelper.convert(config.getPasswdMd5(), seq);
							}
							fileCont = Des.decrypt3DES(fileCont, desKey);
						}
						String compressMode = rspDto.getCompressMode();
						if (compressMode != null) {
							fileCont = decompress(fileCont, compressMode);// 解压
						}
						escFile.write(fileCont, fileCont.length);
						// Properties are saved after every written piece so the offset on disk
						// matches the bytes written.
						escFile.saveFileProperties(false);
					}
				} while (!rspDto.isLastChunk());
			} catch (FtpException e) {
				// Any failure is stored in ex and ends the thread; getFile reads ex after join and
				// rethrows it.
				ex = e;
			} catch (InterruptedException e) {
				ex = e;
			} catch (IOException e) {
				ex = e;
			} catch (Exception e){
				ex = e;
			}
		}
	}

}
