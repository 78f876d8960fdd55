/*
 * Uploads a local directory tree to a remote file server, one file per task on a shared thread
 * pool, and resends failed files for a bounded number of rounds. doPutFile first asks the default
 * connector for a server address (request "001"). It then collects the files recursively and hands
 * each one to a FilePutThread. It polls resultMap until every submitted file has an entry. Each
 * worker opens its own connection, authenticates (request "101"), may zip or encrypt, and sends
 * the file in pieces (request "201"). A MD5 check runs before the last piece, and the worker
 * always records true or false in resultMap under the file's absolute path. A directory with no
 * files is sent as a single empty-directory message instead.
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
import com.renribex.esb.ftp2.client.file.EsbFile;
import com.renribex.esb.ftp2.client.report.FtpPutReport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FtpDirPut {
	
	private static final Logger log = LoggerFactory.getLogger(FtpPut.class);
	private FtpClientConfig config; // 客户端配置项
	private String remoteFile; // 远程文件名
	private String sysname; // 业务系统名
	/**
	 * Read by the workers: 1 or 3 sets the bean's encryption flag, 2 or 3 enables zipping, so 3
	 * means both.
	 */
	private int CFG; // 是否压缩加密标识
	private String localFileName; // 客户端本地路径
	private String remoteFileName; // 服务端远程路径
	private String tranCode; // 交易码

	private FtpConnector conn;
	private String ServerAddr;
	/**
	 * Static, so every FtpDirPut instance shares one pool, sized by the config of whichever
	 * instance creates it first.
	 */
	private static ExecutorService ex;
	
	/**
	 * Always ends with a separator; it is cut from each absolute path to build the relative remote
	 * name and the failure report.
	 */
	private String parentPath;  //父目录
	/**
	 * Set by doPutFile when no files are found and read by every worker, switching them to the
	 * single-message empty-directory mode.
	 */
	private boolean isNullDir = false;  //主要用于作为空目录传送标志
	
	/**
	 * Written concurrently by the workers, hence the ConcurrentHashMap; keys are absolute paths,
	 * so the poll loop depends on each submitted file having a distinct path.
	 */
	private Map<String,Boolean> resultMap = null;  //保存传送结果的Map
	private static final Object lock = new Object();

	/**
	 * Only stores the arguments; no connection is made until doPutFile.
	 */
	public FtpDirPut(String localFile, String remoteFile, String tran_Code, int scrtFlag, FtpClientConfig config) throws FtpException {
		this.config = config;
		this.localFileName = localFile;
		this.remoteFileName = remoteFile;
		this.tranCode = tran_Code;
		this.CFG = scrtFlag;
		
		resultMap = new ConcurrentHashMap<String,Boolean>();
	}

	/**
	 * 获取服务地址
	 * 
	 * @throws FtpException
	 */
	private void getAddr() throws FtpException {
		// Uses a one-shot connection: the reply is read back into the same bean, and the
		// connection is closed in finally whatever happens. A reply without a server address
		// becomes an FtpException carrying the reply's flag; any non-FtpException error becomes
		// SocketConnectError.
		try {
			conn = config.getConnector();
			FileMsgBean bean = new FileMsgBean();
			bean.setFileMsgFlag("001");
			bean.setSysname(sysname);
			bean.setTranCode(tranCode);
			bean.setUid(config.getUid());
			String clientNodelistVersion = config.getNodelistVersion2();
			bean.setClientNodelistVersion(clientNodelistVersion);
			bean.setLastPiece(false);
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
			if (e instanceof FtpException) {
				throw (FtpException) e;
			}
			throw new FtpException(FtpErrCode.SocketConnectError);
		} finally {
			close();
		}
	}

	/**
	 * Closes only the address-lookup connection; worker connections are closed by the workers
	 * themselves, and a close error is only logged.
	 */
	public void close() {
		if (conn != null) {
			try {
				conn.close();
			} catch (FtpException e) {
				log.info("nano:{}#连接关闭异常", e);
			}
		}
	}

	/**
	 * 用户认证，请求码101
	 * 
	 * 
	 * @throws FtpException
	 */
	private FileMsgBean doAuth(FtpConnector connect,FileMsgBean bean) throws FtpException {
		// Sends the credentials already in the bean and overwrites the same bean with the server's
		// reply; callers must pass it to checkAuth to act on the outcome.
		log.debug("开始进行认证");
		bean.setFileMsgFlag("101");
		connect.writeHead(bean);
		connect.readHead(bean);
		log.debug("nano:{}#用户认证结束", bean.getNano());
		return bean;
	}

	/**
	 * 认证校验
	 * 
	 * @param bean
	 * @throws FtpException
	 */
	private void checkAuth(FileMsgBean bean) throws FtpException {
		// On failure, the server's error code is rethrown, or AuthUserFailed when the reply
		// carries none.
		if (BooleanTool.toBoolean(bean.isAuthFlag())) {
			log.debug("nano:{}#用户认证成功!", bean.getNano());
		} else {
			log.error("nano:{}#用户认证失败!{},errCode:{}", new Object[] { bean.getNano(), bean.getFileRetMsg(), bean.getErrCode() });
			String errCode = bean.getErrCode();
			if (errCode == null) {
				errCode = FtpErrCode.AuthUserFailed;
			}
			throw new FtpException(errCode, bean.getNano(), bean.getFileRetMsg());
		}
	}
	
	/**
	 * 同时向服务端传输多个文件
	 * 
	 * 
	 * @return 成功数与失败文件列表
	 * @throws FtpException 
	 */
	public String doPutFile(FtpPutReport report) throws FtpException  {
		// Returns "success:N|fail:{...}", where N counts successes across all rounds.
		FileMsgBean bean = null;
		CapabilityDebugHelper.markCurrTime("doPutFileBegin");
		List<File> failList = new ArrayList<File>();   //保存失败的文件
		StringBuilder res = new StringBuilder();
		int succRes = 0;
		// The address is fetched once per instance and reused by every round and worker.
		if (null == ServerAddr) {
			getAddr();
		}
		File localFile = new File(localFileName);
		parentPath = localFile.getParentFile().getAbsolutePath();
		if(!parentPath.endsWith(File.separator))
			parentPath += File.separator;
		// For example, failretrytimes = 2 gives 3 rounds: one full pass and at most two passes
		// over only the files that failed.
		int dirfail = config.getFailretrytimes() + 1;
		while(dirfail != 0){
			try {
				List<File> fileList = new ArrayList<File>();
				// failList is empty only on the first round, because the loop breaks as soon as a
				// round ends with no failures.
				if (failList.size() == 0) {
					fileList = getFileList(localFile);
					// An empty directory is queued as itself, so the worker sends one
					// empty-directory message instead of file content.
					if(fileList == null || fileList.size() == 0){
						File tempFile = new File(localFile.getAbsolutePath());
						fileList.add(tempFile);
						isNullDir = true;
					}
				} else {
					fileList.clear();
					fileList.addAll(failList); // 重传上一轮失败的文件
					failList.clear();
				}
				for (File f : fileList) {
					try {
						// Double-checked creation under lock, so concurrent callers build the
						// shared pool only once.
						if (null == ex) { // 双检测锁
							synchronized (lock) {
								if (null == ex) {
									ex = Executors.newFixedThreadPool(config.getPoolSize());
								}
							}
						}
						// The Thread subclass is only used as a Runnable by the pool; it is never
						// started on its own.
						Thread uploadThread = new FilePutThread(f);
						ex.execute(uploadThread);
					} catch (Exception e) {
						log.error("name:{}#文件上传失败！", f.getName());
					}
				}
				// Waits for every submitted file to report, relying on each worker's finally block
				// to put exactly one entry.
				while (resultMap.size() != fileList.size()) {
					try {
						Thread.sleep(1000);   // 睡眠1秒
					} catch (Exception e) {
						log.error("", e);
					}
				}
				Set<String> keys = resultMap.keySet();
				// Successes accumulate across rounds; each failed path is turned back into a File
				// to be resent next round.
				for (String key: keys) {
					if (resultMap.get(key)) {
						succRes++;
					}else{
						File file = new File(key);
						failList.add(file);
					}
				}
				// Cleared so that the next round's size comparison counts only its own entries.
				resultMap.clear();  // 将resultMap清空
				if(failList.size() == 0) {
					break;
				}
			} finally {
				CapabilityDebugHelper.markCurrTime("doPutFileEnd");
			}
			dirfail--;
		}
		// Trace: with failures dir/b.txt and dir/c.txt, res grows to "fail:{dir/b.txt;dir/c.txt;",
		// and the last ';' is replaced to give "fail:{dir/b.txt;dir/c.txt}". With none, it becomes
		// "fail:{}".
		res.append("fail:{");
		for (int i = 0; i < failList.size(); i++) {
			res.append(failList.get(i).getAbsolutePath().replace(parentPath, "")).append(";");
		}
		int last = res.lastIndexOf(";");
		if(last != -1){
			res.replace(last, last + 1, "}");
		}else{
			res.append("}");
		}
		return "success:"+succRes+"|"+res.toString();
	}


	/**
	 * 获取文件列表
	 * 
	 * 
	 * @param file
	 * @return
	 */
	private List<File> getFileList(File file) {
		// Depth-first and recursive: only regular files are listed, so empty subdirectories add
		// nothing. Names containing ".wjcs" are skipped, which keeps the workers' own control and
		// zip files out of the upload.
		List<File> lists = new ArrayList<File>();
		File[] fileArr = file.listFiles();
		for (int i = 0; i < fileArr.length; i++) {
			File currFile = fileArr[i];
			if (currFile.isDirectory()) {
				lists.addAll(getFileList(currFile));
			} else {  
				// 跳过.wjcs文件
				if(currFile.getName().indexOf(".wjcs") == -1){
					lists.add(currFile);
				}
			}
		}
		return lists;
	}

	/**
	 * Uploads one file on its own connection, reading the outer instance's config, address, flags
	 * and parentPath, and writing its result into resultMap.
	 */
	class FilePutThread extends Thread {
		private final Logger logger = LoggerFactory.getLogger(FilePutThread.class);

		private File file;  // 文件
		/**
		 * Digest of the original file, taken before sending, so the last piece can detect changes
		 * made during the upload.
		 */
		private String md5; // md5

		public FilePutThread(File f) {
			this.file = f;
		}

		public void run() {
			FtpConnector connect = null;
			EsbFile esbFile = null;
			FileMsgBean bean = new FileMsgBean();
			try {
				//先计算被传输文件MD5，以待最后一个分片时校验文件是否被修改。
				if(config.isUseSA() && !isNullDir){
					//通过密码服务平台计算MD5
					try {
						md5 = SAHelper.getMd5(file.getAbsolutePath(),config.getLocalNode());
					} catch (Exception e) {
						if (log.isErrorEnabled()) {
			                log.error("调用密码服务平台计算MD5出错!", e);
			            }
						throw new FtpException(FtpErrCode.SAError);
					}
				} else if(!isNullDir) {
					try (FileInputStream in = new FileInputStream(file)) {
						md5 = DigestUtils.md5Hex(in);
					} catch (Exception e) {
						logger.error("计算MD5出错！",e);
						throw new FtpException(FtpErrCode.FileReadError, e);
					}
				}
				// For a normal file the remote name is remoteFileName, a separator, then the path
				// relative to parentPath, for example "/in" + "/" + "dir/a.txt". An empty
				// directory is sent as just its name between separators.
				bean.setUid(config.getUid());
				bean.setPasswd(config.getPasswd());
				bean.setSysname(sysname);
				bean.setTranCode(tranCode);
		 		String clientNodelistVersion = config.getNodelistVersion2();
				bean.setClientNodelistVersion(clientNodelistVersion);
				bean.setLastPiece(false);
				if(isNullDir){
					bean.setFileName(File.separator + file.getName() + File.separator);
					bean.setSessionMD5("true");
				}else{
					bean.setFileName(remoteFileName+File.separator+file.getAbsolutePath().replace(parentPath, ""));
				}
				bean.setTarFileName(bean.getFileName());
				CapabilityDebugHelper.markCurrTime("connToBegin");
				connect = config.getConnector(ServerAddr);// 获取连接
				CapabilityDebugHelper.markCurrTime("connToEnd");
				// With the crypto service, the password sent is replaced by the uid encrypted for
				// the local and destination nodes.
				if (config.isUseSA()) {
					byte[] pass = SAHelper.encryptC(bean.getUid().getBytes(),config.getLocalNode(),config.getDestNode());
					bean.setPasswd(new String(pass));
					bean.setSaNodeId(config.getLocalNode());
				}
				if (CFG == 1 || CFG == 3) {
					if(!isNullDir){
						bean.setScrtFlag(true);
					}
				}
				// The size is taken before authentication because it travels in the auth head.
				esbFile = new EsbFile(file.getAbsolutePath(), 2);
				bean.setFileSize(esbFile.getSize());				
				doAuth(connect,bean); // 用户认证
				checkAuth(bean);// 验证用户认证结果
				
				bean.setClientFileName(file.getAbsolutePath());
			    // idx starts at 0, so the offset starts at 0 and the branches for idx != 0 are not
			    // taken here.
			    int idx = 0;
				// Resets these fields to null after the auth reply, before the piece heads are
				// sent.
				bean.setNodeList(null);
				bean.setLastRemoteFileName(null);
				bean.setServerApiVersion(null);
				bean.setClientNodelistVersion(null);
				bean.setServerNodelistVersion(null);
				bean.setRemoteFileSize(null);
				
				// 分片大小
				int pieceNum = bean.getPieceNum();
				
				if (idx == 0) {
					remoteFile = bean.getFileName();
				}
				
				String md5a = md5;

				// 执行文件压缩
				if (CFG == 2 || CFG == 3) {
					// For example, a file of 1000 bytes with pieceNum 65536 is sent unzipped.
					if (esbFile.getSize() <= pieceNum) {
						if (logger.isWarnEnabled()) {
							logger.warn("文件大小小于一个分片不压缩。");
						}
					} else {
						String zipLocalFileName = file.getAbsolutePath()+".wjcs"+".zip";
						esbFile = new EsbFile(zipLocalFileName, 2);
						// 处理压缩
						if (idx == 0) {
							EsbFile.zipFile(bean.getClientFileName());
						} else {
							if (logger.isWarnEnabled()) {
								logger.warn("断点续传，不重新压缩。");
							}
						}
						bean.setZipFlag(true);
						// md5a is recomputed from the original file, not the zip, and it is what
						// the last-piece check compares against.
						if (config.isUseSA() && !isNullDir) {
							try {
								md5a = SAHelper.getMd5(file.getAbsolutePath(),config.getLocalNode());
							} catch (Exception e) {
								if (log.isErrorEnabled()) {
					                log.error("调用密码服务平台计算MD5出错!", e);
					            }
								throw new FtpException(FtpErrCode.SAError);
							}
						} else if (!isNullDir) {
							try (FileInputStream in = new FileInputStream(file)) {
								md5a = DigestUtils.md5Hex(in);
							} catch (Exception e) {
								logger.error("计算MD5出错！",e);
								throw new FtpException(FtpErrCode.FileReadError, e);
							}
						}
					}
				}

				// 正式开始传输
				if(!isNullDir){
					bean.setOffset((long) pieceNum * idx);
					bean.setFileIndex(idx);
					esbFile.openForRead(bean.getOffset());
					bean.setFileIndex(idx);
				}
				boolean isFirst = true;
				// The empty-directory branch sends one head and returns. Otherwise each pass reads
				// the next piece into the bean, and esbFile.read decides whether it is the last
				// one.
				while (true) {
					if(isNullDir){
						bean.setFileMsgFlag("201");
						bean.setSessionMD5("true");  //空目录传送
						bean.setErrCode(null);
						bean.setTarFileName(bean.getFileName());
						connect.writeHead(bean);
						connect.readHead(bean);
					}else{
						bean.setFileMsgFlag("201");
						bean.addFileIndex();
						esbFile.read(bean);
						// The file is rehashed; if it differs from md5a, FileCheckError fails this
						// file, and it is resent in the next round if any remain.
						if (bean.isLastPiece()) { // 上传最后的一个分片
							if (config.isUseSA()) {
								try {
									String md5f = SAHelper.getMd5(file.getAbsolutePath(),config.getLocalNode());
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
									if (log.isErrorEnabled()) {
										log.error("调用密码服务平台计算MD5出错!", e);
									}
									throw new FtpException(FtpErrCode.SAError);
								}
							} else {
								try (FileInputStream in = new FileInputStream(file)) {
									String md5f = DigestUtils.md5Hex(in);
									if (!md5a.equals(md5f)) {
										if (logger.isErrorEnabled()) {
											logger.error("开始传输时文件MD5与当前文件MD5不匹配，传输失败!");
										}
										throw new FtpException(FtpErrCode.FileCheckError);
									}
								} catch (Exception e) {
									if (e instanceof FtpException) {
										throw (FtpException) e;
									}
									logger.error("计算MD5出错！",e);
									throw new FtpException(FtpErrCode.FileReadError, e);
								}
							}

							// 加密报文头MD5
							String md5 = bean.getMd5();
							String md5s = md5;
							byte[] md5b = md5.getBytes();
							byte[] md5sb = null;
							if (config.isUseSA()) {
								if (log.isDebugEnabled()) {
									log.debug("调用密码平台加密MD5...");
								}
								try {
									md5sb = SAHelper.encryptC(md5b,config.getLocalNode(),config.getDestNode());
									md5s = new String(md5sb);
								} catch (Exception e) {
									if (log.isErrorEnabled()) {
										log.error("调用密码平台加密MD5出错!", e);
									}
									throw new FtpException(FtpErrCode.SAError);
								}
							} else {
								// The 24-byte 3DES key is desKey copied at offsets 0, 8 and 16, so
								// desKey must be at most 8 bytes or arraycopy throws.
								byte[] deskey3 = new byte[24];
								System.arraycopy(bean.getDesKey(), 0, deskey3, 0, bean.getDesKey().length);
								System.arraycopy(bean.getDesKey(), 0, deskey3, 8, bean.getDesKey().length);
								System.arraycopy(bean.getDesKey(), 0, deskey3, 16, bean.getDesKey().length);
								byte[] ed = Des.encrypt3DES(md5b, deskey3);
								md5s = ScrtUtil.encodeBase64(ed);
							}
							bean.setMd5(md5s);
						}
						bean.setErrCode(null);
						bean.setTarFileName(bean.getFileName());
						// The order is fixed: head, then piece content, then the reply read back
						// into the same bean.
						connect.writeHead(bean);
						if (config.isUseSA()) {
							connect.writeContSA(bean,false,config.getLocalNode(),config.getDestNode());
						} else {
							connect.writeFileContent(bean);
						}
						connect.readHead(bean);
						// A reply counts as success only when its error code is null or "000000";
						// anything else aborts with the server's code.
						if (!isSucc(bean)) {
							throw new FtpException(bean.getErrCode(), bean.getFileRetMsg());
						} else {
							log.debug("nano:{}#上传文件[{}]-第[{}]分片成功", new Object[] { bean.getNano(), bean.getClientFileName(), bean.getFileIndex() });
						}
						idx++;
						if (BooleanTool.toBoolean(bean.isLastPiece())) {
							log.info("nano:{}#最后一个分片处理结束", bean.getNano());
							esbFile.close();
						} else {
							continue;
						}
					}
					log.debug("nano:{}#文件上传结束", bean.getNano());
					return;
				}
			} catch (Exception e) {
				// Marks the bean as failed so that the finally block records false for this file.
				bean.setErrCode("9999");
				logger.error("name:{}#文件上传失败", file.getName(), e);
			} finally {
				// Cleanup after success or failure: it closes the file, removes the ".wjcs"
				// control file and, if the file was zipped, the zip and its control file.
				if (esbFile != null) {
					try {
						esbFile.close();
						deleteCfgFile(file.getAbsoluteFile()+".wjcs");
						if (bean.isZipFlag()) {
							boolean b = new File(file.getAbsolutePath()+".wjcs"+".zip").delete();
							deleteCfgFile(file.getAbsolutePath()+".wjcs"+".zip"+".wjcs");
							if (!b) {
								if (log.isDebugEnabled()) {
									log.debug("压缩文件删除失败！");
								}
							}
						}
					} catch (FtpException e) {
						logger.error("", e);
					}
				}

				if (connect != null) {
					try {
						connect.close();
					} catch (FtpException e) {
						logger.error("", e);
					}
				}
				// Exactly one entry is put per worker, even if isSucc throws, which doPutFile's
				// poll loop depends on.
				try {
					if(isSucc(bean)){
						resultMap.put(file.getAbsolutePath(),true);
					}else{
						resultMap.put(file.getAbsolutePath(),false);
					}
				} catch (Exception e) {
					resultMap.put(file.getAbsolutePath(),false);
					logger.error("", e);
				}
			}
		}

		private String getRemoteFileFromWjcs(String file) {
			File cfg = new File(file+".wjcs");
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

		private boolean isSucc(FileMsgBean bean) {
			return  bean.getErrCode() == null || "000000".equals(bean.getErrCode());
		}

		/**
		 * If deletion fails, the file is scheduled for deletion at JVM exit instead.
		 */
		private void deleteCfgFile(String cfgFile) {
			File f = new File(cfgFile);
			if (f.exists()) {
				boolean delete = f.delete();
				if (!delete) {
					f.deleteOnExit();
				}
			}
		}

	}
}
