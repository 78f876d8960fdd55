/*
 * Downloads one remote file in two connections. The first, from the config's default connector,
 * sends a "002" lookup carrying sysname, mount node and file name, and gets back the address of
 * the node that holds the file. The second connects to that address, authenticates with "102",
 * then pulls the file piece by piece into an EsbFile. A single FileMsgBean carries request fields
 * out and is filled in place with reply fields by every readHead/readCont, so later steps read
 * values that earlier replies left in it. setSysname and setMountNodeName must be called before
 * doGetFile, because getAddr copies them into the lookup. Files larger than the configured big
 * size go through downloadLargeFile, which sends one request and reads a stream of pieces; all
 * other files send one request per piece. Both paths end by decrypting the server's md5 and
 * finishing the local file.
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

public class FtpGet {

	private final static Logger log = LoggerFactory.getLogger(FtpGet.class);
	
	/**
	 * When true, every piece loop sleeps sleepSeconds before each request, slowing the transfer on
	 * purpose.
	 */
	public static boolean forTest = false;
	public static int sleepSeconds = 5;
	
	private String remoteFileName;
	private String localFileName;
	private FtpConnector conn;
	private EsbFile esbFile;
	private FileMsgBean bean;
	private String tranCode;
	
	private FtpClientConfig config;
	/**
	 * Count of pieces already received; multiplied by the bean's pieceNum it gives the byte offset
	 * where writing resumes.
	 */
	private int idx = 0;
	private FtpGetReport report;
	
	private String ip;
	private int port;
	private String sysname;
	private String mountNodeName;
	/**
	 * Filled by getAddr from the lookup reply; a null value makes getAddr throw.
	 */
	private String ServerAddr;
	/**
	 * Holds scrtFlag; only the values 1 and 3 switch the bean's scrtFlag on.
	 */
	private int CFG;
	
	public FtpGet(String remoteFile, String localFile, String tran_Code, int scrtFlag,
			FtpClientConfig config) throws FtpException {
		this.config = config;
		this.remoteFileName = remoteFile;
		this.localFileName = localFile;
		this.tranCode = tran_Code;		
		// esbFile must exist before initIdx, which asks it whether a temp file is present.
		this.esbFile = new EsbFile(localFileName, 2);
		initIdx();
		this.bean = new FileMsgBean();
		this.bean.setFileName(remoteFileName);
		this.bean.setClientFileName(localFileName);
		this.bean.setTranCode(tran_Code);
		this.bean.setUid(config.getUid());
		this.bean.setPasswd(config.getPasswd());
		
		this.CFG = scrtFlag;
		
		// Runs last, so a bad remote name or an empty uid throws only after all fields are set.
		checkAndInit();
	}
	
	/**
	 * The same bean is sent and then overwritten by the reply; callers read authFlag, fileExists
	 * and nano from it afterwards.
	 */
	private FileMsgBean doAuth() throws FtpException {
		log.debug("开始进行认证.");
		bean.setFileMsgFlag("102");
		conn.writeHead(bean);
		conn.readHead(bean);
		log.debug("nano:{}#用户认证结束.", bean.getNano());
		return bean;
	}
	
	private void checkAndInit() throws FtpException {
		esbFile.check();
		// The remote name must be absolute: "/data/a.txt" passes, while "data/a.txt" or null
		// throws an unchecked RuntimeException, not an FtpException.
		if (remoteFileName == null || !remoteFileName.startsWith("/")) {
			throw new RuntimeException("输入的远程文件名错误");
		}
		if (StringUtils.isAnyEmpty(config.getUid())){
			throw new RuntimeException("用户名不能为空");
		}
		// 设置客户端版本
		bean.setClientApiVersion(config.getApiVersion());
	}
	
	/**
	 * Resumes only when a temp file exists and the sidecar localFileName + ".wjcs" is non-empty.
	 * Its first line is split on "=", so "idx=3" sets idx to 3. Any parse failure is logged and
	 * idx stays 0, which restarts the download from the first byte.
	 */
	private void initIdx() {
		if (esbFile.hasTempFile()) {
			File cfg = new File(localFileName + ".wjcs");
			if (cfg.exists() && cfg.length() > 0) {
				BufferedReader br = null;
				try {
					br = new BufferedReader(new FileReader(cfg));
					String l = br.readLine();
					String[] s = l.split("=");
					idx = Integer.parseInt(s[1]);
				} catch (Exception e) {
					log.error("读取本地配置出错,重新下载文件", e);
				} finally {
					try {
						if (br != null) {
							br.close();
						}
					} catch (IOException e) {
						log.error("", e);
					}
				}
			}
		}
	}
	
	
	public boolean doGetFile() throws FtpException {
		// Uses a fresh report, reachable afterwards through getReport.
		return doGetFile(new FtpGetReport());
	}
	/**
	 * Any exception other than FtpException, such as a socket failure, is turned into
	 * SocketConnectError. The finally block closes the lookup connection and esbFile on success as
	 * well as on failure.
	 */
	private  void getAddr() throws FtpException {
		try {
			conn = config.getConnector();
			bean.setSysname(sysname);
			bean.setTranCode(tranCode);
			bean.setUid(config.getUid());
			bean.setFileName(remoteFileName);
			bean.setMountNodeName(mountNodeName);
			bean.setFileRenameCtrl(null);//不需要改名，设置renameCtrl为null
			bean.setFileMsgFlag("002");			
			conn.writeHead(bean);
			conn.readHead(bean);
			ServerAddr = bean.getServerAddr();
			// With no address in the reply, the reply's message flag becomes the error code.
			if (null == ServerAddr) {throw new FtpException(bean.getFileMsgFlag());}
			
		}catch (Exception e) {
			if (e instanceof FtpException) {throw (FtpException)e;}
			throw new FtpException(FtpErrCode.SocketConnectError);
		}finally {
			close();
		}
	}	
	
	public boolean doGetFile(FtpGetReport report) throws FtpException {
		getAddr();
		if(null == ServerAddr) {return false ;}
		this.report = report;
		//设置节点表版本，使用第二个版本号
		String clientNodelistVersion = config.getNodelistVersion2();
		bean.setClientNodelistVersion(clientNodelistVersion);
		// Other values, such as 0 or 2, leave scrtFlag at whatever the bean already holds.
		if (CFG == 1 || CFG == 3){
			bean.setScrtFlag(true);
		}
		connectToTargetNode();
		report.setSussConnect(true);
		//doAuth 用户认证
		try {
			//安全加固校验码
			if (FtpClientConfig.isUseSA()){
				byte[] pass = SAHelper.encryptC(bean.getUid().getBytes(), config.getLocalNode(), config.getDestNode());
				bean.setPasswd(new String(pass));		//需要SA加密，直接覆盖passwd字段。注意不能设置为null。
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
			if (e instanceof FtpException) {
				throw (FtpException) e;
			}
		}
		//doAuth 认证结果信息
		checkAuth();
		//检查远程文件是否存在
		if (!BooleanTool.toBoolean(bean.isFileExists())) {
			log.warn("nano:{}#文件不存在!#ipPort:{}:{}", bean.getNano(), ip, port);
			return false;
		}
		// 重新开始
		esbFile = new EsbFile(localFileName, 2);
		// 取配置文件中的大文件大小
		String bigSize = config.getBigSize();
		log.info("本次下载文件大小："+bean.getFileSize());
		if(null != bigSize && !"".equals(bigSize)){
			// bigSize is in megabytes. "100" gives 104857600 bytes: a 104857601-byte file takes
			// the large path, and a file of exactly that size takes the normal one. A non-numeric
			// value throws NumberFormatException.
			if(Long.parseLong(bigSize)*1024*1024 < bean.getFileSize()){
				log.info("走大文件优化标准："+Long.parseLong(bigSize)*1024*1024);
				downloadLargeFile(report);
				//如果大于配置大小走大文件下载优化
			}else{
				downloadFile(report);
				//小于配置大小走原有逻辑
			}
			
		}else{
			downloadFile(report);
		}
		
		return true;
	}
	
	private void checkAuth() throws FtpException {
		if (BooleanTool.toBoolean(bean.isAuthFlag())) {
            //账户、密码匹配ok
			log.debug("nano:{}#用户认证成功!#ipPort:{}:{}", bean.getNano(), ip, port);
		} else {
			//账户、密码不匹配
			log.error("nano:{}#用户认证失败!{}#ipPort:{}:{},errCode:{}", bean.getNano(),
					bean.getFileRetMsg(), ip, port, bean.getErrCode());
			// 服务器直接报了错误
			String errCode = bean.getErrCode();
			// When the server rejects the login without giving a code, AuthUserFailed is used.
			if (errCode == null) {
				errCode = FtpErrCode.AuthUserFailed;
			}
			throw new FtpException(errCode, bean.getFileRetMsg());
		}
	}
	
	
	//连接远程文件所在的目标节点
	private void connectToTargetNode() throws FtpException {
		// Replaces conn with the target-node connection; ip and port are kept only for log
		// messages.
		conn = config.getConnector(ServerAddr);// 连接到目标地址
		ip = conn.getSocket().getInetAddress().getHostAddress();
		port = conn.getSocket().getPort();
	}
	
	private void downloadFile(FtpGetReport report) throws FtpException {

		// Clears negotiation fields so they are not sent again with every piece request.
		bean.setNodeList(null);
		bean.setLastRemoteFileName(null);
		bean.setClientApiVersion(null);
		bean.setServerApiVersion(null);
		bean.setClientNodelistVersion(null);
		bean.setServerNodelistVersion(null);
		log.info("nano:{}#开始下载文件{}#ipPort:{}:{}", bean.getNano(), bean.getFileName(),
			ip, port);
		
		int pieceNum  = bean.getPieceNum();
		// For a resume, a pieceNum of 1048576 with idx 3 gives offset 3145728 and fileIndex 3.
		bean.setOffset((long) pieceNum * idx);
		bean.setFileIndex(idx);
		
		esbFile.openForWrite(bean.getOffset());
		do {
			if (forTest) {
				ThreadSleepUtil.sleepSecondIngoreEx(sleepSeconds);
			}
			bean.setFileMsgFlag("202");
			// The index is advanced before each request, and errCode is cleared so that a stale
			// code cannot fail isSucc.
			bean.addFileIndex();
			bean.setErrCode(null);
			conn.writeHead(bean);//发送下载命令   -  每一片均发送一个请求报文
			conn.readHead(bean); //接收响应报文
			if (!isSucc(bean)) {
				report.setSussGetFile(false);
				throw new FtpException(bean.getErrCode());
			}
			log.debug("nano:{}#下载文件[{}]-第[{}]分片成功#ipPort:{}:{}", bean.getNano(), bean.getFileName(),
				bean.getFileIndex(), ip, port);
			if (FtpClientConfig.isUseSA()){
				bean.setSaNodeId(config.getLocalNode());
				conn.readContSA(bean, false, config.getLocalNode(), config.getDestNode());
			}else{
				conn.readCont(bean);//读取一片文件
			}
			esbFile.write(bean);//把一片文件写入本地文件。
			idx++;
			// The first piece of a fresh download (idx 1) is not recorded; the sidecar is written
			// from idx 2 onward.
			if (idx > 1) {
				// 记录已接收的分片序号，供断点续传使用
				esbFile.writeIdx(idx);
			}
		} while (!BooleanTool.toBoolean(bean.isLastPiece()));
		if (bean.isZipFlag()) {
			esbFile.setZipFlag(true);
		}
		String md5 = bean.getMd5();
		// The server's md5 is Base64 text. In SA mode the raw string bytes are decrypted instead,
		// and md5b goes unused.
		byte[] md5b = ScrtUtil.decodeBase64(md5);
		byte[] md5sb =  null;
		if (FtpClientConfig.isUseSA()){
			try{
				md5sb = SAHelper.decryptC(md5.getBytes(), config.getLocalNode(), config.getDestNode());
			}catch (Exception e){
				if (log.isErrorEnabled()){
					log.error("调用密码服务平台解密出错!", e);
				}
				throw new FtpException(FtpErrCode.SAError);
			}
		}else{
			// Builds a 24-byte 3DES key by repeating desKey at offsets 0, 8 and 16. A desKey
			// longer than 8 bytes makes arraycopy throw IndexOutOfBoundsException.
			byte[] deskey3 = new byte[24];
			System.arraycopy(bean.getDesKey(), 0, deskey3, 0, bean.getDesKey().length);
			System.arraycopy(bean.getDesKey(), 0, deskey3, 8, bean.getDesKey().length);
			System.arraycopy(bean.getDesKey(), 0, deskey3, 16, bean.getDesKey().length);
			md5sb = Des.decrypt3DES(md5b, deskey3);
		}
		String md5s = new String(md5sb);
		bean.setMd5(md5s);
		// The local file is checked against the decrypted md5.
		esbFile.finish(bean.getMd5());
		
		report.setSussGetFile(true);
		log.info("nano:{}#文件下载结束#ipPort:{}:{}", bean.getNano(), ip, port);
	}

	
	private String getTargetNodeAddr() throws FtpException{
		conn = config.getConnector();
		this.bean.setFileMsgFlag("002");
		conn.writeHead(this.bean);
		FileMsgBean bean = new FileMsgBean();
		conn.readHead(bean);
		this.bean.setNodeList(bean.getNodeList());
		return  bean.getTargetNodeAddr();
	}

	
	/**
	 * Closes whichever connection conn holds at the moment, plus the current EsbFile.
	 */
	public void close() throws FtpException {
		if (conn != null) {
			conn.close();
		}
		if (esbFile != null) {
			esbFile.close();
		}
	}
	
	private boolean isSucc(FileMsgBean bean) {
		// A missing code counts as success, as does "000000".
		return bean.getErrCode() == null || "000000".equals(bean.getErrCode());
	}
	
	public void setCompressFlag() {
		// Sets the compress flag to "default" on the shared bean.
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
	public void setCFG(int cfg) {
		this.CFG = cfg;
	}
	
	/**
	 * Sends the "206" request only once, before the first piece; after that the server streams
	 * pieces that readLargeCont reads in turn.
	 */
	private void downloadLargeFile(FtpGetReport report) throws FtpException {
		
				bean.setNodeList(null);
				bean.setLastRemoteFileName(null);
				bean.setClientApiVersion(null);
				bean.setServerApiVersion(null);
				bean.setClientNodelistVersion(null);
				bean.setServerNodelistVersion(null);
				log.info("nano:{}#开始下载文件{}#ipPort:{}:{}", bean.getNano(), bean.getFileName(),
					ip, port);
				
				int pieceNum  = bean.getPieceNum();
				bean.setOffset((long) pieceNum * idx);
				bean.setFileIndex(idx);
				
				esbFile.openForWrite(bean.getOffset());
				boolean isFirst = true;
				do {
					if (forTest) {
						ThreadSleepUtil.sleepSecondIngoreEx(sleepSeconds);
					}
					bean.setFileMsgFlag("206");
					if(isFirst){
						conn.writeHead(bean);//发送下载命令，只在第一片前发送一次
						isFirst = false;
					}
					// No readHead runs per piece, so this check sees the errCode left by the
					// previous large read and then clears it.
					if (!isSucc(bean)) {
						report.setSussGetFile(false);
						throw new FtpException(bean.getErrCode());
					}
					bean.setErrCode(null);
					log.debug("nano:{}#下载文件[{}]-第[{}]分片成功#ipPort:{}:{}", bean.getNano(), bean.getFileName(),
						bean.getFileIndex(), ip, port);
					
					
					if (FtpClientConfig.isUseSA()){
						bean.setSaNodeId(config.getLocalNode());
						conn.readLargeContSA(bean, false, config.getLocalNode(), config.getDestNode());
					}else{
						conn.readLargeCont(bean);//读取一片文件
					}
					esbFile.write(bean);//把一片文件写入本地文件。
					idx++;
					if (idx > 1) {
						// 记录已接收的分片序号，供断点续传使用
						esbFile.writeLargeIdx(idx);
					}
				} while (!BooleanTool.toBoolean(bean.isLastPiece()));
				conn.writeHead(bean);//接收完最后一片后再发送一次报文头
				if (bean.isZipFlag()) {
					esbFile.setZipFlag(true);
				}
				String md5 = bean.getMd5();
				// The md5 is optional on this path; when it is absent, the file is verified by
				// size against fileSizeCompare instead.
				if((null != md5) && !("".equals(md5))){
					
					byte[] md5b = ScrtUtil.decodeBase64(md5);
					byte[] md5sb =  null;
					if (FtpClientConfig.isUseSA()){
						try{
							md5sb = SAHelper.decryptC(md5.getBytes(), config.getLocalNode(), config.getDestNode());
						}catch (Exception e){
							if (log.isErrorEnabled()){
								log.error("调用密码服务平台解密出错!", e);
							}
							throw new FtpException(FtpErrCode.SAError);
						}
					}else{
						byte[] deskey3 = new byte[24];
						System.arraycopy(bean.getDesKey(), 0, deskey3, 0, bean.getDesKey().length);
						System.arraycopy(bean.getDesKey(), 0, deskey3, 8, bean.getDesKey().length);
						System.arraycopy(bean.getDesKey(), 0, deskey3, 16, bean.getDesKey().length);
						md5sb = Des.decrypt3DES(md5b, deskey3);
					}
					String md5s = new String(md5sb);
					bean.setMd5(md5s);
				}
				
				if((null != md5) && !("".equals(md5))){
					esbFile.finish(bean.getMd5());
				}else{
					esbFile.finishWithFileSize(bean.getFileSizeCompare());
				}
				
				report.setSussGetFile(true);
				log.info("nano:{}#文件下载结束#ipPort:{}:{}", bean.getNano(), ip, port);
		
	}
	
	
	
	
}
