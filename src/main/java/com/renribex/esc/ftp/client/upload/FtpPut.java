/*
 * Uploads one local file to a server over a TCP socket. The upload can resume from an offset the
 * server reports, can gzip and triple-DES encrypt each chunk, and can first check the file's line
 * count. A doPutFile or doPutFileRows call runs these steps in order: check opens the EscFile;
 * connect reads an InitDto holding nano and seq; initAuth and auth send the login and learn the
 * chunk size, pause and resume position; reConnectCheck may move to another node and authenticate
 * again; putFile sends chunks until the server signals the end. Each step reads fields the step
 * before it set, so the order matters. In finally, close and cleanLocalFile run on both success
 * and failure.
 */
package com.renribex.esc.ftp.client.upload;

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
import com.renribex.esc.ftp.client.report.FtpPutReport;
import com.renribex.esc.ftp.comm.chunk.ChunkConfig;
import com.renribex.esc.ftp.comm.constant.SysConst;
import com.renribex.esc.ftp.comm.dto.FileUploadAuthReqDto;
import com.renribex.esc.ftp.comm.dto.FileUploadAuthRspDto;
import com.renribex.esc.ftp.comm.dto.FileUploadDataReqDto;
import com.renribex.esc.ftp.comm.dto.FileUploadDataRspDto;
import com.renribex.esc.ftp.comm.dto.InitDto;
import com.renribex.esc.ftp.comm.helper.DtoStreamChunkHelper;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 客户端：文件上传类（文件上传请求、发送接收）
 * 增加指定本地文件行数校验文件完整性的功能
 */
public class FtpPut extends BaseFtp {
	private static final Logger log = LoggerFactory.getLogger(FtpPut.class);
	/**
	 * When true, putFile sleeps sleepSeconds at the start of every loop round, before it sends the
	 * chunk.
	 */
	public static boolean forTest = false;//用于单元测试
	public static int sleepSeconds = 5;//用于单元测试
	
	private String sysname;
	private String tranCode;
	private String remoteFileName;
	private String localFileName;
	private boolean fileRename;
	private String targetSysname;
	private String targetFileName;
	private String vsysmap;
	private boolean sync;
	private boolean scrtFlag;
	private boolean pieceFlag;
	private String compressMode;
	private boolean pack;//文件传送过程采用压缩机制；
	private boolean dontRoute;//不路由
	/**
	 * Only takes effect through cleanLocalFile, which deletes the local file only after a
	 * successful upload.
	 */
	private boolean deleFlag = false;//是否删除本地文件
	
	//内部使用的属性
	private String lastRemoteFileName;
	private long fileSize;
	/**
	 * Offset in the local file of the next byte to send. auth sets it from the server's remote
	 * file size, resets it to 0 on an MD5 mismatch, and clamps a negative value to 0; putFile adds
	 * each positive read count after the send.
	 */
	private long position;
	private String md5;
	private EscFile escFile;
	private FtpClientConfig config;
	private Properties prop;
	private FtpPutReport report;
	private String remoteTmpFileMd5;
	/**
	 * Set to false only when the server's temp-file MD5 and the local MD5 are both present and
	 * differ; in every other case auth sets it to true.
	 */
	private boolean resumeFlag;//重传标记
	private Socket socket;
	private InputStream in;
	private OutputStream out;
	
	private InitDto initDto;
	private FileUploadAuthReqDto authReqDto;
	private FileUploadAuthRspDto authRspDto;
	private FileUploadDataReqDto dataReqDto;
	private FileUploadDataRspDto dataRspDto;
	
	/**
	 * Replaced by the InitDto of every connect or connect2 call, and used as the id in log lines
	 * and the report.
	 */
	private long nano;//唯一ID
	/**
	 * Comes from InitDto on each connection and is replaced by the route seq when auth gets one;
	 * PasswordHelper and DesKeyHelper both take it as input.
	 */
	private String seq;
	/**
	 * Pause before each chunk; putFile never lets it fall below
	 * NetworkSpeedCtrlHelper.getSleepTime().
	 */
	private int sleepTime;//单位毫秒
	/**
	 * Maximum bytes per chunk, taken from auth and then from each data response when pieceFlag is
	 * off. putFile caps it by bufLen and by the speed-control piece size.
	 */
	private int nextPieceNum = SysConst.DefPieceNum;

	private String returnFilePath ; // 返回保存文件的路径和名称
	/**
	 * Derived once, on the first encrypted chunk, from the password MD5 and the seq current at
	 * that moment; later chunks reuse it.
	 */
	private byte[] desKey;

	/**
	 * 1048576 bytes (1 MiB), the read buffer and so the upper bound on any chunk.
	 */
	private final int bufLen = 1048576;

	/**
	 * Attempt i of a connect waits i * timeOutInterval ms. Socket.connect takes milliseconds, so
	 * an interval of 20000 with 3 retries gives 20000, 40000 and then 60000. connect overwrites
	 * this from config, and connect2 then uses that value.
	 */
	private int timeOutInterval = SysConst.DefConnectTimeOutInterval;// 默认：20s
	private int timeOutRetryCount = SysConst.DefConnectTimeOutRetryCount;//默认:1
	private int currTimeOut;

	/**
	 * putFile measures elapsed time from here. The doPutFile(boolean, ...) and
	 * doPutFileRows(boolean, ...) forms reset it themselves, so the value set by the wrappers is
	 * overwritten.
	 */
	private long startTime = 0;

	private String serverAddress; //服务器地址

	/**
	 * 构造函数
	 * @param localFileName	本地文件路径
	 * @param remoteFileName	服务器端的文件路径
	 * @param tranCode	交易码
	 * @param scrtFlag	是否加密（经过加密的文件无法进行文件完整性校验）
	 * @param compressFlag	是否启动压缩（采用gzip协议）
	 * @param config		配置信息
	 */
	public   FtpPut(String localFileName, String remoteFileName,  String tranCode, boolean scrtFlag, boolean compressFlag, FtpClientConfig config) {
		// Without compressFlag, compressMode stays null and putFile sends every chunk
		// uncompressed.
		this.tranCode = tranCode;
		this.localFileName = localFileName;
		this.remoteFileName = remoteFileName;
		this.scrtFlag = scrtFlag;
		if (compressFlag) {
			compressMode = "gzip"; 
		}
		this.config = config;
		// Builds the pool that doAnsynFtpFile submits to.
		initThreadPool(config.getAsyncPool());
	}
	
	public FtpPut(String localFileName, String remoteFileName, String tranCode, FtpClientConfig config) {
		// A plain upload: no encryption, no compression.
		this(localFileName, remoteFileName, tranCode, false, false, config);
		initThreadPool(config.getAsyncPool());
	}

	/**
	 * 
	 * @param localFileName	本地路径
	 * @param remoteFileName	远程路径
	 * @param tranCode	交易码
	 * @param mode		0：公共模式，既不传输加密文件也不传输压缩文件  1：加密模式 ，传输加密文件且不压缩文件  2：压缩模式 ，不加密但是传输压缩文件  3：加密传输且开启压缩
	 * @param config		配置信息
	 */
	public   FtpPut(String localFileName, String remoteFileName,  String tranCode, int mode, FtpClientConfig config) {
		// Any mode outside 0 to 3 matches no case and behaves like 0. The local pieceFlag is never
		// changed, so this constructor always leaves pieceFlag false.
		boolean scrtFlag = false;
		boolean compressFlag = false;
		boolean pieceFlag = false;
		boolean deleFlag = false;
		switch(mode) {
		case 0: break;
		case 1: scrtFlag=true; break;
		case 2: compressFlag = true; break;
		case 3: scrtFlag=true; compressFlag = true; break;
		}
		this.tranCode = tranCode;
		this.localFileName = localFileName;
		this.remoteFileName = remoteFileName;
		this.scrtFlag = scrtFlag;
		if (compressFlag) {
			compressMode = "gzip"; 
		}
		this.pieceFlag = pieceFlag;
		this.config = config;
		initThreadPool(config.getAsyncPool());
	}

	/**
	 * 构造函数
	 * @param localFile	本地文件路径
	 * @param remoteFile	服务器上的文件路径
	 * @param scrtFlag	是否加密传送
	 * @param config	FtpClientConfig
	 * @throws FtpException
	 * @throws IOException
	 */
	private FtpPut(String localFile, String remoteFile, boolean scrtFlag, FtpClientConfig config) throws FtpException, IOException {
		// Leaves both the target system and the target file name null.
		this(localFile, remoteFile, scrtFlag, null, null, config);
	}
	/**
	 * 构造函数
	 * @param localFile	本地文件路径
	 * @param remoteFile	服务器上的文件路径
	 * @param scrtFlag	是否加密传送
	 * @param targetSystem	目标系统简称
	 * @param config	FtpClientConfig
	 * @throws FtpException
	 * @throws IOException
	 */
	private FtpPut(String localFile, String remoteFile, boolean scrtFlag, String targetSystem, FtpClientConfig config) throws FtpException, IOException {
		// The target file name defaults to the remote file name.
		this(localFile, remoteFile, scrtFlag, targetSystem, remoteFile, config);
	}
	/**
	 * 构造函数
	 * @param localFile	本地文件路径
	 * @param remoteFile	服务器上的文件路径
	 * @param scrtFlag	是否加密传送
	 * @param targetSystem	目标系统简称
	 * @param targetFileName	目标文件名
	 * @param config	FtpClientConfig
	 * @throws FtpException
	 * @throws IOException
	 */
	private FtpPut(String localFile, String remoteFile,  boolean scrtFlag, String targetSystem, String targetFileName, FtpClientConfig config) throws FtpException, IOException {
		// These private forms leave tranCode and compressMode null unless a setter fills them.
		this.config = config;
		this.localFileName = localFile;
		this.remoteFileName = remoteFile;
		this.scrtFlag = scrtFlag;
		this.targetSysname = targetSystem;
		this.targetFileName = targetFileName;
		initThreadPool(config.getAsyncPool());
	}

	/**
	 * Rejects a negative count with FTSE0529 and a mismatch with FTSE0528. It runs after check and
	 * before connect, so a bad file fails before any network use.
	 */
	private void rowsCheck(int rows) throws FtpException, IOException{ //文件行数校验

			if(rows < 0){
				log.error("文件行数参数输入错误{}",rows);
				throw new FtpException("FTSE0529", "文件行数数量错误："+rows);
			}

			// 获取实际文件总行数
		File localFile = new File(localFileName);
		try {
			int linenumber = 0;

			LineNumberReader lineNumberReaders = new LineNumberReader(new FileReader(localFile));
			while (lineNumberReaders.readLine() != null) {
				linenumber++;
			}
			lineNumberReaders.close();

			//行数校验
			if (linenumber != rows){
				log.warn("文件不完整上传#验证行数为:{},实际文件行数为:{}",rows,linenumber);
				throw new FtpException("FTSE0528");
			}else{
				log.info("文件行数校验完整#文件行数为:{}",rows);
			}
		}catch(IOException e){
			throw e;
		}
	}

	private void check() throws IOException, FtpException {
		// loadFileProperties restores the stored temp file name that initAuth later sends as
		// lastRemoteFileName; reading starts at offset 0.
		escFile = new EscFile(localFileName);
		escFile.loadFileProperties();
		escFile.openForRead(0);
	}
	
	/**
	 * Must run after connect because the password is converted with that connection's seq.
	 * reConnectCheck calls it again after redirecting.
	 */
	private void initAuth() throws IOException, FtpException {
		authReqDto = new FileUploadAuthReqDto();
		authReqDto.setTags(String.valueOf(1811281910L));
		authReqDto.setApiVersion(config.getApiVersion());
		authReqDto.setUid(config.getUid());
		authReqDto.setPasswd(PasswordHelper.convert(config.getPasswdMd5(), seq));
		authReqDto.setSysname(sysname);
		authReqDto.setFileName(remoteFileName);
		authReqDto.setClientFileName(localFileName);
		authReqDto.setFileRename(fileRename);
		authReqDto.setTranCode(tranCode);
		authReqDto.setClientNodelistVersion(config.getNodelistVersion2());
		authReqDto.setLastRemoteFileName(escFile.getPropTmpFile());
		authReqDto.setVsysmap(vsysmap);
		authReqDto.setTargetSysname(targetSysname);
		authReqDto.setTargetFileName(targetFileName);
		authReqDto.setScrt(scrtFlag);
		authReqDto.setCompressMode(compressMode);
		authReqDto.setPack(pack);
		authReqDto.setFileSize(escFile.getFileSize());
		authReqDto.setDontRoute(dontRoute);//不路由
		authReqDto.setByClient(byClient);//传送过程验证文件行数
		authReqDto.setClientIp(config.getClientIp()); //客户端IP
	}
	
	/**
	 * 执行文件上传
	 * @throws FtpException
	 * @throws IOException
	 */
	public String doPutFile() throws FtpException, IOException {
		// A timeout of 0 turns off the elapsed-time check in putFile.
		return this.doPutFile(true, new FtpPutReport(),0);
	}

	/**
	 *  执行文件上传行数
	 * @param rows
	 * @return
	 * @throws FtpException
	 * @throws IOException
	 */
	public String doPutFileRows(int rows) throws FtpException, IOException {
		return this.doPutFileRows(true, new FtpPutReport(),0,rows);
	}


	/**
	 * 执行文件上传
	 * @throws FtpException
	 * @throws IOException
	 * @param timeout 超时时间 单位（秒） 
	 * @return
	 */
	public String doPutFile(long timeout) throws FtpException, IOException {
		startTime = System.currentTimeMillis();
		// Converts seconds to milliseconds; 10 becomes 10000.
		return this.doPutFile(true, new FtpPutReport(),timeout*1000l);
	}

	/**
	 * 执行文件上传指定行数
	 * @throws FtpException
	 * @throws IOException
	 * @param timeout   超时时间  单位（秒）
	 * @param rows      文件行数
	 * @return
	 */
	public String doPutFileRows(long timeout,int rows) throws FtpException, IOException {
		startTime = System.currentTimeMillis();
		return this.doPutFileRows(true, new FtpPutReport(),timeout*1000l,rows);
	}
	
	/**
	 * 执行文件上传
	 * @param ifUpateNodeList	是否需要更新节点列表（如果采用异步上传，不需要更新，防止上传节点出错）
	 * @param report	FtpPutReport
	 * @throws FtpException
	 * @throws IOException
	 */
	public String doPutFile(boolean ifUpateNodeList, FtpPutReport report,long timeout) throws FtpException, IOException {
		// The report is filled step by step, so a caller can see how far a failed upload got.
		this.report = report;
		startTime = System.currentTimeMillis();
		try {
			check();
			connect();
			report.setNano(nano);
			report.setSussConnect(true);
			initAuth();
			auth();
			reConnectCheck();
			report.setAuth(true);
			// authRspDto is null if anything failed before auth, and updateConfig then does
			// nothing. That is also why the second call in finally is harmless on early failure.
			if (ifUpateNodeList) updateConfig();
			putFile(timeout);
			report.setSussPutFile(true);
			// Reached only after putFile returns normally.
			escFile.clean();
		} catch (IOException e) {
			report.setSussPutFile(false);
			throw e;
		} catch (FtpException e1) {
			report.setSussPutFile(false);
			report.setErrCode(e1.getCode());
			report.setErrMsg(e1.getMessage());
			throw e1;
		} finally {
			// Runs on every exit path, closing the socket and the EscFile, so the EscFile field is
			// null afterwards.
			close();
			if (ifUpateNodeList) updateConfig();
			cleanLocalFile(report, localFileName);
		}

		// Stays null unless the final data response carried the lastChunk flag.
		return returnFilePath; // 返回保存文件的路径和名称

	}

	/**
	 * 执行文件上传 指定行数
	 * @param ifUpateNodeList	是否需要更新节点列表（如果采用异步上传，不需要更新，防止上传节点出错）
	 * @param report	FtpPutReport
	 * @throws FtpException
	 * @throws IOException
	 */
	public String doPutFileRows(boolean ifUpateNodeList, FtpPutReport report,long timeout,int rows) throws FtpException, IOException {
		// Same flow as doPutFile, with rowsCheck inserted between check and connect.
		this.report = report;
		startTime = System.currentTimeMillis();
		try {
			check();
			rowsCheck(rows);
			connect();
			report.setNano(nano);
			report.setSussConnect(true);
			initAuth();
			auth();
			reConnectCheck();
			report.setAuth(true);
			if (ifUpateNodeList) updateConfig();
			putFile(timeout);
			report.setSussPutFile(true);
			escFile.clean();
		} catch (IOException e) {
			report.setSussPutFile(false);
			throw e;
		} catch (FtpException e1) {
			report.setSussPutFile(false);
			report.setErrCode(e1.getCode());
			report.setErrMsg(e1.getMessage());
			throw e1;
		} finally {
			close();
			if (ifUpateNodeList) updateConfig();
			cleanLocalFile(report, localFileName);
		}

		return returnFilePath; // 返回保存文件的路径和名称

	}
	
	/**
	 * 执行文件上传
	 * @param timeout   超时时间
	 * @param deleFlag  是否删除本地文件
	 * @return
	 * @throws FtpException
	 * @throws IOException
	 */
	public String doPutFile(long timeout,boolean deleFlag) throws FtpException, IOException {
		startTime = System.currentTimeMillis();
		this.deleFlag = deleFlag;
		return this.doPutFile(true, new FtpPutReport(),timeout*1000l);
	}

	/**
	 * 执行文件上传 指定行数
	 * @param timeout       超时时间
	 * @param deleFlag      是否删除本地文件
	 * @param rows      	文件行数
	 * @return
	 * @throws FtpException
	 * @throws IOException
	 */
	public String doPutFileRows(long timeout,boolean deleFlag,int rows) throws FtpException, IOException {
		startTime = System.currentTimeMillis();
		this.deleFlag = deleFlag;
		return this.doPutFileRows(true, new FtpPutReport(),timeout*1000l,rows);
	}
	
	/**
	 * 重新验证上传
	 * @throws IOException
	 * @throws FtpException
	 */
	private void reConnectCheck() throws IOException, FtpException {
		String targetAddr = authRspDto.getTargetNodeAddr();
		if (null == targetAddr || "1".equals(targetAddr)) {
			return;
		}
		try {
			// Close errors on the old socket are ignored because that connection is being
			// replaced.
			socket.close();
		} catch (Exception e) {
		}
		String [] ippt = targetAddr.split(":");
		String ip = ippt[0].trim();
		int port = Integer.parseInt(ippt[1]);
		// Reads a fresh InitDto, so nano and seq change, and initAuth then rebuilds the request
		// with the new seq. The second auth response's target address is not examined, so at most
		// one redirect is followed.
		connect2(ip, port);
		report.setNano(nano);
		report.setSussConnect(true);
		initAuth();
		auth();
	}
	
	private void connect2(String ip, int port) throws IOException, FtpException {
		log.info("开始重新建立传输连接{}:{}", ip, port);
		// Only IOException is retried; the last attempt's exception is rethrown.
		for (int i=1; i<= timeOutRetryCount; i++) {
			try {
				currTimeOut = i * timeOutInterval;
				connect2(currTimeOut, ip, port);
				break;
			} catch (IOException e) { 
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
		escFile.setPropAddr(ip + ":" + port);
	}
	
	/**
	 * Socket.connect treats a timeout of 0 as no limit.
	 */
	private void connect2(int timeout, String ip, int port) throws IOException, FtpException {
		socket = new Socket();
		SocketAddress socketAddress = new InetSocketAddress(ip, port);
		socket.connect(socketAddress, timeout);  
	}
	
	//归属地检验
	private void ipCheck() throws FtpException {
		String clientIp = config.getClientIp();
		if (StringUtils.isNotEmpty(clientIp)) {
			if(NetUtil.checkLocalIp(clientIp)) {
				log.debug("客户端IP地址校验成功，IP：{}", clientIp);
			} else {
				log.debug("客户端IP地址校验失败，IP：{}", clientIp);
				throw new FtpException("FTSE2515", "客户端IP地址校验失败，IP："+ clientIp);
			}
		} else {
			log.debug("客户端IP地址校验失败，IP：{}", clientIp);
			throw new FtpException("FTSE2515", "客户端IP地址校验失败，IP："+ clientIp);
		}
	}
	
	/**
	 * 更新配置属性
	 * @throws FtpException
	 */
	private void updateConfig() throws FtpException {
		// Pushes the server's node list, its version and vsysmap into the shared config.
		if (authRspDto == null) return;
		config.updateConfig(authRspDto.getNodeList(), authRspDto.getServerNodelistVersion(), authRspDto.getVsysmap());
	}
	
	private void connect() throws IOException, FtpException {
		log.info("开始建立传输连接{}:{}", config.getServerIp(), config.getPort());
		// Attempt i waits i times this config value, so 20000 ms and 2 retries give 20000 then
		// 40000.
		timeOutInterval = config.getConnectTimeout();
		for (int i=1; i<= timeOutRetryCount; i++) {
			try {
				currTimeOut = i * timeOutInterval;
				connect(currTimeOut);
				break;
			} catch (IOException e) { 
				log.debug("nano:{}#connect failed#addr:{}:{}#超时次数:{}, 时间:{}", nano, config.getServerIp(), config.getPort(), i, currTimeOut, e);
				if (i == timeOutRetryCount) {
					throw e;
				} 
			}
		}
		
		in = socket.getInputStream();
		out = socket.getOutputStream();
		
		// The server speaks first. Its InitDto supplies the seq that initAuth needs for the
		// password, so it must be read before auth.
		initDto = readDtoAndCheck(socket, in, InitDto.class);
		nano = initDto.getNano();
		seq = initDto.getSeq();
		escFile.setNano(nano);
		escFile.setPropAddr(config.getServerIp() + ":" + config.getPort());
	}
	
	private void connect(int timeout) throws IOException, FtpException {
		socket = new Socket();
		SocketAddress socketAddress = new InetSocketAddress(config.getServerIp(), config.getPort());
		socket.connect(socketAddress, timeout);  
	}

	/**
	 * Fills the position, chunk size, pause, server address and resume state from the server's
	 * answer. A refused login is thrown as FtpException with the server's code and message.
	 */
	private void auth() throws IOException, FtpException {
		//发请求
		DtoStreamChunkHelper.writeAndFlushDto(out, authReqDto);
		//收响应
		authRspDto = readDtoAndCheck(socket, in, FileUploadAuthRspDto.class);
		if (!authRspDto.isAuth()) {
			throw new FtpException(authRspDto.getErrCode(), authRspDto.getNano(),authRspDto.getErrMsg());
		}
		this.nextPieceNum = authRspDto.getPieceNum();
		this.sleepTime = authRspDto.getSleepTime();
		this.serverAddress = authRspDto.getServerAddress();
		this.position = authRspDto.getRemoteFileSize();
		this.remoteTmpFileMd5 = authRspDto.getTmpFileMd5();
		// Computed with the server's position before any clamping, then compared against the
		// server's temp-file MD5.
		String localFileMd5 = MD5Util. md5( new File(localFileName),position);
		this.resumeFlag = true;
		// If either MD5 is missing, the upload resumes at the server position. Differing MD5s
		// restart from 0 with resumeFlag false, and equal ones resume. reMd5ForRead is called only
		// when resuming past offset 0.
		if(StringUtils.isEmpty(remoteTmpFileMd5) || StringUtils.isEmpty(localFileMd5) ){
			//无可比较的Md5值，按服务器返回的位置继续传输
			this.resumeFlag = true;
			if(position > 0) {
				escFile.reMd5ForRead( position);
			}
		}
		else {
			if(!remoteTmpFileMd5.equals(localFileMd5)) {
			//md5值校验错误，重新传输
			this.resumeFlag = false;
			this.position = 0;
			log.debug("nano:{}#已上传的文件内容Md5校验失败，重新上传。", nano);
			}else {
				//服务器端已存截取文件，且md5值也相同，从这个位置继续传输
				this.resumeFlag = true;
				if(position > 0) {
					escFile.reMd5ForRead( position);
				}
				log.debug("nano:{}#执行断点续传,断点续传开始位置：{}", nano, position);	
			}
		}
		if (StringUtils.isNotEmpty(authRspDto.getRouteSeq())) {
			// Replacing seq here matters because the DES key is derived later, in putFile, from
			// whatever seq is current.
			this.seq = authRspDto.getRouteSeq();
		}
		log.debug("nano:{}#返回远程文件position:{}", nano, position);
		if (position < 0) {
			position = 0;
		}
		// Saves the server's temp file name so a later run can send it back as lastRemoteFileName;
		// false marks the upload as unfinished.
		escFile.setPropTmpFile(authRspDto.getTmpFileName());
		escFile.saveFileProperties(false);
	}
	

	/**
	 * 文件读取发送
	 * @throws IOException
	 * @throws FtpException
	 */
	private void putFile(long timeout) throws IOException, FtpException {
		int read;
		byte[] buf = new byte[bufLen];
		boolean finish = false;
		do {
			//1.判断是否超时
			if(timeout > 0 && startTime > 0 && System.currentTimeMillis()-startTime > timeout){
				//文件传输过程超过设定时间：
				log.error("nano:{}#文件传输过程超过设定时间：#timeout:{}", nano, timeout);
				throw new FtpException("FTSE3014");
			}

			//用于测试
			if (forTest) {
				ThreadSleepUtil.sleepSecondIngoreEx(sleepSeconds);
			}
			
			//2 限速控制
			sleepTime = Math.max(sleepTime, NetworkSpeedCtrlHelper.getSleepTime());
			if (sleepTime > 0) {
				ThreadSleepUtil.sleepIngoreEx(sleepTime);
			}
			
			//3 准备传输数据
			dataReqDto = new FileUploadDataReqDto();
			dataReqDto.setByClient(byClient);
			dataReqDto.setSync(sync);
			dataReqDto.setPosition(position);
			dataReqDto.setResumeFlag(resumeFlag);
			
			//限制发送包大小
			nextPieceNum = Math.min(nextPieceNum, buf.length);
			nextPieceNum = Math.min(nextPieceNum, NetworkSpeedCtrlHelper.getPieceNum());

			//读取文件本地文件数据（根据返回的pieceNum进行传输）
			escFile.seekForRead(position);
			read = escFile.read(buf, nextPieceNum);
			dataReqDto.setReadLen(read);
			dataReqDto.setPiece(pieceFlag);
			byte[] contBytes = null;
			//读取到数据，执行压缩与加密机制
			if (read > 0) {
				contBytes = new byte[read];
				System.arraycopy(buf, 0, contBytes, 0, read);
				if (compressMode != null) {
					byte[] dest = compress(contBytes, compressMode);
					// gzip output is kept only if it is smaller. A 100-byte chunk that compresses
					// to 120 bytes is sent raw, with no compress mode on the DTO.
					if (dest.length < contBytes.length) {
						contBytes = dest;
						dataReqDto.setCompressMode(compressMode);
					} else {
						dataReqDto.setCompressMode(null);
					}
				} 
				//文本加密机制
				if (scrtFlag) {
					if (desKey == null) {
						desKey = DesKeyHelper.convert(config.getPasswdMd5(), this.seq);
					}
					// Encryption is applied after compression, so the receiver must decrypt before
					// it decompresses.
					contBytes = Des.encrypt3DES(contBytes, desKey);
				}
				dataReqDto.setScrt(scrtFlag);
			} 
			
			//收集并包装，传输文件内容
			dataReqDto.fileCont(contBytes);
			//读取结束（-1）或者实际读取的数据小于协商的Piece的数量则代表为读取最后一次。从客户端到服务器端表示此笔数据文件完全传输。（不是业务完成，业务完成还要等服务器端返回回复）
			boolean lastChunk = read == -1 || read <  nextPieceNum;
			//最后一个块时回传Md5值
			String fileMd5 = null;
			if(lastChunk) {
				fileMd5 = escFile.getFileMd5();
			}
			dataReqDto.setMd5(fileMd5);
			ChunkConfig chunkConfig = new ChunkConfig(lastChunk, lastChunk);
			//执行数据传输
		    DtoStreamChunkHelper.writeAndFlushDto(out, dataReqDto, chunkConfig);  
			
			// A -1 or 0 read leaves position unchanged.
			if (read > 0) {
				position = position + read; 
			}
			
			// In piece mode only the last chunk waits for a response. The chunk size and pause
			// therefore stay as auth set them, and lastChunk alone ends the loop.
			if (pieceFlag) {
				//未传满一个块，不需等待返回报文
				if(lastChunk) { 
					//等待服务器端返回报文
					dataRspDto = readDtoAndCheck(socket, in, FileUploadDataRspDto.class);
					finish = dataRspDto.isEnd() ||  dataRspDto.isLastChunk() || lastChunk;
					escFile.saveFileProperties(finish); 
					log.debug("nano:{}#完成分片上传#position:{},length:{}", nano, position, read);
				} else {
					log.debug("nano:{}#完成分片传输#position:{},length:{}", nano, position, read);
				}
				 
				if (finish) {
					break;
				}  
			} else { 
				// In normal mode every chunk waits for a response, and the loop ends only when the
				// server reports end or last chunk.
				dataRspDto = readDtoAndCheck(socket, in, FileUploadDataRspDto.class);
				//同步服务器返回的pieceNum和sleepTime信息
				nextPieceNum = dataRspDto.getPieceNum();
				sleepTime = dataRspDto.getSleepTime();
				//服务器返回客户机终止位则跳出;
				finish = dataRspDto.isEnd() ||  dataRspDto.isLastChunk();
				escFile.saveFileProperties(finish);
				log.debug("nano:{}#完成分片上传#position:{},length:{}", nano, position, read);
				if (finish) {
					break;
				} 
			}
		} while (!finish);
		// Uses the last response received; a finish caused only by isEnd leaves returnFilePath
		// unset.
		if(dataRspDto.isLastChunk()) {
			//最后一块返回服务器的文件保存路径
			returnFilePath = dataRspDto.getFilePath();
		}
	}
	
	/**
	 * 关闭连接
	 */
	public void close() {
		// Each resource is closed on its own, so a socket error does not stop the file from
		// closing. A field is nulled only when its close succeeded.
		if (socket != null) {
			try {
				socket.close();
				socket = null;
			} catch (Exception e) {
				log.info("nano:{}#连接关闭异常", nano, e);
			}
		}
		
		if (escFile != null) {
			try {
				escFile.close();
				escFile =null;
			} catch (FtpException e) {
				log.info("nano:{}#文件关闭异常", nano, e);
			}
		}
	}
	
	/**
	 * 清理本地文件
	 */
	private void cleanLocalFile(FtpPutReport report,String fileName) {
		// isSussPutFile is true only after putFile completed. A failed delete is logged, not
		// thrown.
		if (report.isSussPutFile() && deleFlag) {	// 上传文件流程执行成功后，操作删除本地文件
			File file = new File(fileName);
			if (file.exists() && file.isFile()) {
				boolean deleteFlag = file.delete();
				if (deleteFlag) {
					log.info("nano:{}#文件上传完成，删除本地文件成功：{}", nano, fileName);
				} else {
					log.info("nano:{}#文件上传完成，删除本地文件失败：{}", nano, fileName);
				}
			}
		}
	}
	

	/**
	 * 文件异步上传
	 * @param ftpBack	回调类  实现ftpBack类，当异步上传文件处理完成后，执行ftpBack的doComplete方法
	 * @param ftpPut	文件上传FtpPut对象
	 * @param FtpMethods	参考FtpUploadConstant  (方法常量：不需要返回，返回，需要处理错误)
	 * @param ftpParam	回调函数的参数（参数什么都可以传递）
	 * @throws FtpException
	 */
	public void doAnsynFtpFile(FtpBack ftpBack, FtpPut ftpPut, String FtpMethods,FtpParam ftpParam) throws FtpException{ 
		// Returns as soon as the task is queued. The task receives the ftpPut argument, which need
		// not be this instance, and errors raised inside it are not thrown back to this caller.
		pool.execute(new FtpPutAsync(ftpBack, ftpPut, FtpMethods,ftpParam));
	}

	public String getCompressMode() {
		return compressMode;
	}

	/**
	 * Any non-null value is passed to compress and offered to the server; null turns compression
	 * off.
	 */
	public void setCompressMode(String compressMode) {
		this.compressMode = compressMode;
	}

	public boolean isPack() {
		return pack;
	}

	/**
	 * Only sent in the auth request; putFile does not read it.
	 */
	public void setPack(boolean pack) {
		this.pack = pack;
	}


	/**
	 * Holds whichever report the last doPutFile or doPutFileRows call filled.
	 */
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
	 * Only sent in the auth request as the no-routing flag.
	 */
	public void setDontRoute(boolean dontRoute) {
		this.dontRoute = dontRoute;
	}

	public boolean isPieceFlag() {
		return pieceFlag;
	}

	/**
	 * Changes whether every chunk waits for a server response; see putFile.
	 */
	public void setPieceFlag(boolean pieceFlag) {
		this.pieceFlag = pieceFlag;
	}

	public String getServerAddress() {
		return serverAddress;
	}

	/**
	 * auth overwrites this with the server's value on the next login.
	 */
	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

}
