/*
 * Uploads one local file to a remote node in fixed-size pieces and can resume an interrupted
 * upload. A first connection asks the server for a transfer address, which getAddr stores in
 * ServerAddr. A second connection to that address authenticates and learns the piece size and the
 * resume index. The file is then streamed piece by piece, with a header sent only before the first
 * piece and a reply read only after the last. Resume state lives in a properties file named after
 * the uploaded file plus ".wjcs": saveCfgFile writes it and loadCfgFile validates it against the
 * current file, transaction code, server address and piece size.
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
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 大文件上送
 */
public class FtpLargePut {
	private static final Logger log = LoggerFactory.getLogger(FtpLargePut.class);

	private String remoteFileName;
	private String localFileName;
	private FtpConnector conn;

	private EsbFile esbFile;
	private FileMsgBean bean;

	private String tranCode; // 上送到前置的交易代码

	private FtpClientConfig config;
	
	/**
	 * Remote name the pieces are written under. It is restored from the "file" key on resume, so
	 * later pieces keep the name used when the upload first started.
	 */
	private String remoteFile; // 当前临时文件名
	/**
	 * When this is non-null, doPutFileDef skips getAddr and connects straight to this address. It
	 * is set either by getAddr or by a matching resume file.
	 */
	private String ServerAddr; // 上一次服务器地址，用于传递给本次信息到服务器端。
	/**
	 * Default of 15360 bytes. It is replaced by the server's piece size after authentication, and
	 * the resume file is rejected when its stored size differs.
	 */
	private int pieceNum = 1024 * 15; // 分片大小
	/**
	 * Zero-based index of the next piece to send. The starting byte offset is pieceNum * idx, so
	 * idx 2 with 15360-byte pieces starts at 30720.
	 */
	private int idx = 0;
	/**
	 * Holds scrtFlag as given. A value of 1 or 3 turns on encrypted transfer, and 2 or 3 turns on
	 * zip upload; for example, 3 does both.
	 */
	private int CFG;
	/**
	 * Shared by loadCfgFile and saveCfgFile, so saving rewrites the same properties object that
	 * loading filled.
	 */
	private Properties prop;
	private String md5;
	private Long remoteFileSize;
	/**
	 * When set, every piece waits sleepSeconds before it is read.
	 */
	public static boolean forTest = false;
	public static int sleepSeconds = 5;
	
	private String sysname;

	public FtpLargePut(String local_file_name, String remote_file_name, String tran_Code,
			int scrtFlag, FtpClientConfig config) throws FtpException {
		// The bean starts with scrtFlag false. doPutFileDef raises it only after the address
		// lookup and connection have used the bean.
		this.config = config;
		this.localFileName = local_file_name;
		this.remoteFileName = remote_file_name;
		this.tranCode = tran_Code; /* 设置交易代码 */

		bean = new FileMsgBean();
		bean.setFileName(remoteFileName); /* 设置文件名称 */
		bean.setUid(config.getUid()); /* 设置用户名 */
		bean.setTarFileName(remoteFileName); /* 设置目标文件名称 */
		bean.setPasswd(config.getPasswd()); /* 设置密码 */
		bean.setTranCode(tranCode); // 设置前置传入的前置交易代码
		CFG = scrtFlag;
		bean.setScrtFlag(false); // 是否密文传送
		bean.setClientApiVersion(config.getApiVersion()); // 客户端版本信息
	}

	/**
	 * 用户认证,含安全认证，并将生成的密钥赋给bean对象，并且在bean中生成nano
	 * 
	 * @throws FtpException
	 */
	private FileMsgBean doAuth() throws FtpException {
		// Sends and reads on the same bean, so the reply fields (nano, key, piece size, index,
		// auth flag) overwrite it. conn must already point at the target node.
		log.debug("开始进行认证");
		bean.setFileMsgFlag("101");
		conn.writeHead(bean);
		conn.readHead(bean);
		log.debug("nano:{}#用户认证结束", bean.getNano());
		return bean;
	}

	public String doPutFile() throws FtpException {
		return doPutFile(new FtpPutReport());
	}

	/**
	 * 向服务器询问传输地址，完成后关闭连接。
	 */
	private void getAddr() throws FtpException {
		try {
			// This plain connector is used only for the address query. The finally block closes it
			// on success and on failure alike.
			conn = config.getConnector();
			
			bean.setFileMsgFlag("001");
			conn.writeHead(bean);
			conn.readHead(bean);
			
			ServerAddr = bean.getServerAddr();
			// A reply without an address is turned into an FtpException carrying the returned
			// message flag.
			if(null==ServerAddr){
				throw new FtpException(bean.getFileMsgFlag());
			}
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("获取传输地址异常!", e);
			}
			// FtpException passes through unchanged; any other failure is reported as
			// SocketConnectError.
			if (e instanceof FtpException) {
				throw (FtpException) e;
			} else {
				throw new FtpException(FtpErrCode.SocketConnectError);
			}
		} finally {
			this.close();
		}
	}
	

	/**
	 * 上传文件，并生成用于断点续传的文件
	 * 
	 * @throws FtpException
	 */
	public String doPutFile(FtpPutReport report) throws FtpException {
		CapabilityDebugHelper.markCurrTime("doPutFileBegin");
		bean.setSysname(sysname);
		bean.setTranCode(tranCode);
		String clientNodelistVersion = config.getNodelistVersion2();
		bean.setClientNodelistVersion(clientNodelistVersion); // 设置客户端的节点版本信息。
		// Clears the last-piece mark left by an earlier call, so the do-while loop does not stop
		// after the first piece.
		bean.setLastPiece(false);
		/* 最终的上传方法 */
		try {
			return doPutFileDef(report);
		} finally {
			CapabilityDebugHelper.markCurrTime("doPutFileEnd");
		}
	}

	private String doPutFileDef(FtpPutReport report) throws FtpException {
		// Stored so later steps can record the outcome, such as the connect, auth and put results.
		this.report = report;
		
		File file = new File(localFileName);
		// This timestamp is stored in the resume file and compared again when the last piece is
		// sent, so a file changed mid-upload fails with FileCheckError.
		Long startTime = file.lastModified();
		if(FtpClientConfig.isUseSA()){
			// With SA on, the password sent is the uid encrypted for the local/destination node
			// pair, not the configured password.
			try {
				byte[] pass = SAHelper.encryptC(bean.getUid().getBytes(), config.getLocalNode(),config.getDestNode());
				bean.setPasswd(new String(pass));
				bean.setSaNodeId(config.getLocalNode());
			} catch (Exception e1) {
				throw new FtpException(FtpErrCode.SAError);
			}
		}
		if (!file.exists()) {
			throw new FtpException(FtpErrCode.FileNotFoundError);
		}
		// A remote name ending in a separator names a directory, so the local file's own name is
		// used instead.
		if (remoteFileName.endsWith(File.separator)) {
			log.error("远程文件名称不合法，使用本地文件名！");
			remoteFileName = file.getName();
			bean.setFileName(remoteFileName);
			bean.setTarFileName(remoteFileName);
		}

		bean.setClientFileName(localFileName);

		// 压缩上传时，实际上传的是压缩后的文件
		if (CFG == 2 || CFG == 3) {
			// From here on localFileName points to the zip that will be uploaded. The original
			// path is kept in the bean's client file name.
			localFileName = localFileName + ".wjcs"  + ".zip";
		}
		if (null==ServerAddr){
			getAddr();
		}

		CapabilityDebugHelper.markCurrTime("connToBegin");
		connectToTargetNode();
		CapabilityDebugHelper.markCurrTime("connToEnd");
		report.setSussConnect(true);

		// Size of the uncompressed original, which the server uses below together with the piece
		// size to compute the piece count.
		esbFile = new EsbFile(bean.getClientFileName(), 2); // 未压缩的文件大小
		bean.setFileSize(esbFile.getSize());

		String remoteFileFromWjcs = getRemoteFileFromWjcs(localFileName);
		// 缓存过的文件名称

		bean.setLastRemoteFileName(remoteFileFromWjcs);

		if (CFG == 1 || CFG == 3) { // 密文传送
			bean.setScrtFlag(true);
		}

		// 认证
		doAuth();

		report.setNano(bean.getNano());
		/* 【远程文件大小】 */
		remoteFileSize = bean.getRemoteFileSize();
		report.setAuth(BooleanTool.toBoolean(bean.isAuthFlag()));
		checkAuth();
		// 清理许多不需要传输的信息。
		bean.setNodeList(null);
		bean.setLastRemoteFileName(null);
		bean.setServerApiVersion(null);
		bean.setClientNodelistVersion(null);
		bean.setServerNodelistVersion(null);
		bean.setRemoteFileSize(null);

		log.debug("nano:{}#开始上传文件{}", bean.getNano(), bean.getFileName());
		// Example: 40000 bytes with 15360-byte pieces gives ceil(2.6) = 3 pieces. A server index
		// of 3 means everything was already sent, so the upload restarts at 0.
		pieceNum = bean.getPieceNum();
		idx = bean.getFileIndex();
		double totalNum = Math.ceil((double) bean.getFileSize() / bean.getPieceNum());
		if (idx == totalNum) {
			idx = 0;
		}

		// May overwrite ServerAddr, remoteFile and prop from the resume file, or clear them and
		// reset idx when the file no longer matches.
		loadCfgFile(localFileName);

		if (CFG == 2 || CFG == 3) {
			loadCfgFile(bean.getClientFileName());
		}
		String md5a = md5;

		if (CFG == 2 || CFG == 3) {
			// An original no larger than one piece is sent as-is, and the zip path is dropped.
			if (esbFile.getSize() <= pieceNum) {
				if (log.isWarnEnabled()) {
					log.warn("文件大小小于一个分片不压缩。");
				}
				localFileName = bean.getClientFileName();
			} else {
				esbFile = new EsbFile(localFileName, 2);
				totalNum = Math.ceil((double) esbFile.getSize() / bean.getPieceNum());
				log.error("===================="+totalNum);
				// A missing zip cannot be resumed, so this also forces a full restart.
				if (idx == totalNum || !new File(localFileName).exists()) {
					idx = 0;

				}
				// 从头传输时先打包
				if (idx == 0) {
					// The zip is rebuilt only when starting over. A resumed upload reuses the zip
					// already on disk so its byte offsets still match.
					EsbFile.zipFile(bean.getClientFileName());
				} else {
					if (log.isWarnEnabled()) {
						log.warn("断点续传，不重新压缩。");
					}
				}
				bean.setZipFlag(true);
				// The timestamp is taken from the zip, since that is the file whose change is
				// checked at the end.
				startTime = new File(localFileName).lastModified();
			}
		}

		if (idx == 0) {
			// A fresh upload adopts the bean's name. A resume instead sends the name loaded from
			// the resume file.
			remoteFile = bean.getFileName();
		} else {
			bean.setFileName(remoteFile);
		}
		

		// The MD5 of the file actually sent is computed on a separate thread while pieces stream.
		// Its result is read only when the last piece is reached.
		MD5Thread md5Thread = new MD5Thread(localFileName,config);
		new Thread(md5Thread).start();
		
		bean.setOffset((long) pieceNum * idx);
		bean.setFileIndex(idx);
		esbFile.openForRead(bean.getOffset()); // 指定偏移量
		if (esbFile.getSize() > pieceNum) {
			
		}
		bean.setFileIndex(idx);
		boolean isFirst = true;
		do {
			if (forTest) {
				ThreadSleepUtil.sleepSecondIngoreEx(sleepSeconds);
			}
			bean.setFileMsgFlag("205");
			// The bean's index is advanced before each read, so it is one ahead of idx during the
			// send.
			bean.addFileIndex();
			esbFile.read(bean);

			/* 如果是最后一个分片，校验文件并处理MD5 */
			if (bean.isLastPiece()){
				File endFile = new File(localFileName);
				Long endTime = endFile.lastModified();
				if (!endTime.equals(startTime))
				{
					if(log.isErrorEnabled()){
						log.error("开始传输时文件不匹配，传输失败!");
					}
					throw new FtpException(FtpErrCode.FileCheckError);
				}	
				 
				// A null digest means either a failure (flag 1), which aborts with SAError, or a
				// computation still running. In the running case the upload completes with md5Fin
				// false.
				if(md5Thread.getMD5()==null){
					bean.setMd5Fin(false);
					if(md5Thread.getFlag()==1){
						throw new FtpException(
								FtpErrCode.SAError);
					}else{
						log.info("===md5计算超时，使用文件大小===");
					}
				}else{
					bean.setMd5Fin(true);
					bean.setMd5(md5Thread.getMD5());
				
					md5 = md5Thread.getMD5();
					
	                String md5s = bean.getMd5();
	                byte[] md5b = md5s.getBytes();
	                byte[] md5sb = null;
	                if(FtpClientConfig.isUseSA()){
	                
	                	if(log.isDebugEnabled()){
	                		log.debug("调用密码平台加密MD5...");
	                	}
		                try {
		                	md5sb = SAHelper.encryptC(md5b, config.getLocalNode(), config.getDestNode());
		                	md5s = new String(md5sb);
						} catch (Exception e) {
							if(log.isErrorEnabled()){
								log.error("调用密码平台加密MD5出错!",e);
							}
							throw new FtpException(FtpErrCode.SAError);
						}
	                }else{
	                	// The DES key is copied to offsets 0, 8 and 16 to fill a 24-byte
	                	// triple-DES key. This fits only when the key is at most 8 bytes.
	                	byte deskey3[] = new byte[24];
	                	System.arraycopy(bean.getDesKey(), 0, deskey3, 0, bean.getDesKey().length);
	                    System.arraycopy(bean.getDesKey(), 0, deskey3, 8, bean.getDesKey().length);
	                    System.arraycopy(bean.getDesKey(), 0, deskey3, 16, bean.getDesKey().length);
	                    byte ed[] = Des.encrypt3DES(md5b, deskey3);
	                    md5s = ScrtUtil.encodeBase64(ed);
	                }
	                bean.setMd5(md5s);
				}				
			}
			bean.setErrCode(null);
			bean.setTarFileName(bean.getFileName());
			// The resume file is written before the header, so a transfer cut after this point can
			// resume. The header goes out once, and later pieces carry only content.
			if (isFirst) {
				saveCfgFile(localFileName,startTime);
				conn.writeHead(bean); // 首个分片前先上传头信息，之后直接传文件内容。
				isFirst = false;
			}
			if(FtpClientConfig.isUseSA()){
				conn.writeLargeContSA(bean,false,config.getLocalNode(),config.getDestNode());
			}else{
				conn.writeLargeFileContent(bean);
			}
			// The server replies only after the last piece. Earlier iterations check errCode,
			// which was cleared above, so they pass unless the write itself throws.
			if (bean.isLastPiece()) {// 如果是最后一个分片，需要等待服务器返回的错误码。

				// 只有在最后发送文件结束后才读取服务器返回的头信息。
				conn.readHead(bean);
			}
			
			if (!isSucc(bean)) {
				report.setSussPutFile(false);
				throw new FtpException(bean.getErrCode(), bean.getFileRetMsg());
			}
			
			
			log.error("nano:{}#上传文件[{}]-第[{}]分片成功", bean.getNano(),
					bean.getClientFileName(), bean.getFileIndex());
			idx++;
			
		} while (!BooleanTool.toBoolean(bean.isLastPiece()));		

		log.info("nano:{}#最后一个分片处理结束", bean.getNano());
		
		esbFile.close();
		// 删除上传的配置文件。
		deleteCfgFile(localFileName + ".wjcs");
		// 压缩上传时由客户端删除压缩文件。
		if (bean.isZipFlag()) {
			boolean b = new File(localFileName).delete();
			if (!b && log.isDebugEnabled()) {
				log.debug("压缩文件删除失败！");
			}
		}
		
		if (!isSucc(bean)) {
			report.setSussPutFile(false);
			report.setErrMsg(bean.getFileRetMsg());
			throw new FtpException(bean.getErrCode(), bean.getFileRetMsg());
		}

		report.setSussPutFile(true);

		log.debug("nano:{}#文件上传结束", bean.getNano());

		return bean.getFileName();
	}

	private void checkAuth() throws FtpException {
		// A failed login without a server error code is reported as AuthUserFailed.
		if (BooleanTool.toBoolean(bean.isAuthFlag())) {
			log.debug("nano:{}#用户认证成功!", bean.getNano());
		} else {
			log.error("nano:{}#用户认证失败!{},errCode:{}", bean.getNano(),
					bean.getFileRetMsg(), bean.getErrCode());
			String errCode = bean.getErrCode();
			if (errCode == null) {
				errCode = FtpErrCode.AuthUserFailed;
			}
			throw new FtpException(errCode, bean.getNano(), bean.getFileRetMsg());
		}
	}

	/**
	 * 连接到目标节点
	 * 
	 * @throws FtpException
	 */
	private void connectToTargetNode() throws FtpException {
		// Replaces the address-query connection, which getAddr has already closed.
		conn = config.getConnector(ServerAddr);
	}

	/**
	 * 获取目标节点地址
	 * 
	 * @return ip地址
	 * @throws FtpException
	 */
	private String getTargetNodeAddr() throws FtpException {
		// 连接服务器，询问远程服务器地址
		conn = config.getConnector();
		bean.setFileMsgFlag("001");
		conn.writeHead(bean);// 发送询问前置机地址的命令字
			
		// The reply is read into a fresh bean, so only the node list is copied back. The shared
		// bean keeps its own fields.
		FileMsgBean bean = new FileMsgBean();
		conn.readHead(bean);// 读取服务器返回前置信息
		this.bean.setNodeList(bean.getNodeList());
		return bean.getTargetNodeAddr();

	}

	public void close() {
		// Each close failure is only logged, so the file is still closed when closing the
		// connection fails.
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

	private boolean isSucc(FileMsgBean bean) {
		// A null error code counts as success, as does "000000".
		return bean.getErrCode() == null
				|| "000000".equals(bean.getErrCode());
	}

	private FtpPutReport report;

	/*********************************************************************************************
	 * 文件重传相关处理方法。
	 **********************************************************************************************/

	private void deleteCfgFile(String cfg_file) {
		File f = new File(cfg_file);
		if (f.exists()) {
			boolean delete = f.delete();
			// When deletion fails, the file is scheduled for deletion at JVM exit so a stale
			// resume file does not outlive the process.
			if (!delete) { // 删除失败的情况下一定要记下来错误信息。
				log.warn("nano:{}#删除上传控制配置文件失败,尝试在退出时删除#{}", bean.getNano(), cfg_file);
				f.deleteOnExit();
			}
		}
	}

	/**
	 * pieceNum从文件加载获取<br>
	 * ServerAddr从本地文件中加载上次结果。<br>
	 * remoteFile <br>
	 * md5不做赋值。<br>
	 * 
	 * @param file
	 */
	private void loadCfgFile(String file) {
		File cfg = new File(file + ".wjcs");
		if (!cfg.exists()) {
			return;
		}
		File f = new File(file);
		// A data file newer than its resume file means it changed after the state was saved. The
		// resume file is then deleted and nothing is loaded.
		if (f.lastModified() > cfg.lastModified()) {
			log.warn("nano:{}#待传输文件有更改，放弃续传。", bean.getNano());
			cfg.delete();
			return;
		}
		prop = new Properties();
		try {
			PropertiesTool.load(prop, cfg);

			// Missing keys yield 0 and null, which fail the checks below unless they happen to
			// match.
			int pieceNum = Integer.parseInt(prop.getProperty("pieceNum", "0"));
			ServerAddr = prop.getProperty("addr");
			remoteFile = prop.getProperty("file");
			String tran_code = prop.getProperty("tranCode");
			String modifyTime = prop.getProperty("modidyTime");
			log.error("====================="+modifyTime+"==="+String.valueOf(f.lastModified()));
			log.error("====================="+tranCode+"==="+tran_code);
			// Reads conn's socket, so this must run after connectToTargetNode has set conn.
			log.error("====================="+ServerAddr+"==="+getSocketAddress(conn.getSocket()));
			log.error("====================="+this.pieceNum+"==="+pieceNum);
			log.error("====================="+remoteFile);
			// The key "modidyTime" matches the one written by saveCfgFile. Any mismatch in time,
			// transaction code, server address or piece size drops all loaded resume state.
			if (!ObjectsTool.equals(modifyTime, String.valueOf(f.lastModified()))
					|| !ObjectsTool.equals(tranCode, tran_code)
					|| !ObjectsTool.equals(ServerAddr, getSocketAddress(conn.getSocket()))
					|| this.pieceNum != pieceNum) {
				log.info("nano:{}#文件或传输代码发生改变，放弃续传。", bean.getNano());
				ServerAddr = null;
				remoteFile = null;
				idx = 0;
				cfg.delete();
			}
		} catch (FileNotFoundException e) {// 已经验证过了文件存在性判断不在这里处理。
			log.error("nano:{}#找不到文件[{}]!", bean.getNano(), cfg);
		} catch (IOException e) {
			log.error("nano:{}#",bean.getNano(), e);
		}
	}

	private String getRemoteFileFromWjcs(String file) {
		// Unlike loadCfgFile, this leaves an outdated resume file on disk and only returns null.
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
		} catch (FileNotFoundException e) {// 已经验证过了文件存在性判断不在这里处理。
			log.error("找不到文件[{}]!", cfg);
		} catch (IOException e) {
			log.error("",e);
		}
		return remoteFile;
	}

	private List<File> getFileList(File file) {
		List<File> fileList = new ArrayList<File>();
		for (int i = 0; i < file.listFiles().length; i++) {
			File tempFile = file.listFiles()[i];
			if (tempFile.isDirectory()) {
				getFileList(tempFile);
			} else {
				fileList.add(tempFile);
			}

		}
		return fileList;
	}

	/**
	 * 将当前的断点续传信息存入。
	 * 
	 * @param file
	 * @param startTime
	 */
	private void saveCfgFile(String file,Long startTime) {
		File cfg = new File(file + ".wjcs");
		try {
			// Reuses the properties filled by loadCfgFile so that any other keys in them are kept.
			if(null==prop){
				prop = new Properties();
			}
			prop.put("pieceNum", String.valueOf(pieceNum));
			prop.put("tranCode", String.valueOf(tranCode));
			// Saved as "host:port" from the live socket, which is the same format loadCfgFile
			// compares against.
			prop.put("addr", this.getSocketAddress(conn.getSocket()));
			prop.put("modidyTime", String.valueOf(startTime));
			prop.put("file", remoteFile);
			try (FileOutputStream fos = new FileOutputStream(cfg)) {
				prop.store(fos, "breakpoint config");
				fos.flush();
			}
		} catch (IOException e) { // 保存文件失败则放弃续传支持。
			log.error("保存文件[" + cfg + "]出错!", e);
		}

	}

	public void setCompressFlag() {
		bean.setCompressFlag("default");
	}

	public void setFileRenameCtrl(String fileRenameCtrl) {
		bean.setFileRenameCtrl(fileRenameCtrl);
	}

	private String getSocketAddress(Socket socket) {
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
}
