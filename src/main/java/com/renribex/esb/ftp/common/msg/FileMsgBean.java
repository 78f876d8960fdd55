/*
 * Carries the state of one file transfer exchange between client and server. A single bean is
 * filled by the caller, written as a header by FtpConnector, and then overwritten field by field
 * when the peer's header is read back, so it serves for both request and reply. Of the two
 * transient fields, fileCont travels as the body of content frames and clientIp is never sent.
 * Rename requests carry fileName, clientFileName and tranCode as fixed-width text. Large-file
 * frames carry lastPiece, md5Fin, md5 and fileSizeCompare with each piece.
 */
package com.renribex.esb.ftp.common.msg;

/**
 * 文件传输报文（客户端与服务端共用）。非 transient 字段组成报文头，由 FtpConnector 以 JSON 收发；
 * 分片内容 fileCont 与服务端记录的 clientIp 不在报文头中。
 */
public class FileMsgBean {
	/** 报文标志(001/002取地址,101/102认证,201/202分片,204改名,205/206大文件流,301小文件...)，应答时为应答码 */
	private String fileMsgFlag;
	/** 错误码，null或000000为成功 */
	private String errCode;
	/** 应答信息 */
	private String fileRetMsg;
	/** 会话标识 */
	private String nano;
	/** 用户名 */
	private String uid;
	/** 密码(SA方式时为SA加密的用户名) */
	private String passwd;
	/** SA节点号 */
	private String saNodeId;
	/** 认证结果 */
	private boolean authFlag;
	/** 是否加密传输 */
	private boolean scrtFlag;
	/** 会话DES密钥(8字节) */
	private byte[] desKey;
	/** 是否压缩 */
	private boolean zipFlag;
	/** 压缩模式 */
	private String compressFlag;
	/** 远端文件名 */
	private String fileName;
	/** 目标文件名 */
	private String tarFileName;
	/** 目标系统名 */
	private String tarSysName;
	/** 客户端文件名(204时为新文件名) */
	private String clientFileName;
	/** 断点续传时上次的远端文件名 */
	private String lastRemoteFileName;
	/** 入库文件改名模式 */
	private String fileRenameCtrl;
	/** 交易代码 */
	private String tranCode;
	/** 系统名 */
	private String sysname;
	/** 挂载节点名 */
	private String mountNodeName;
	/** 数据节点地址 ip:port */
	private String serverAddr;
	/** 目标节点地址 */
	private String targetNodeAddr;
	/** 节点列表(JSON) */
	private String nodeList;
	/** 服务名 */
	private String serverName;
	/** 客户端api版本 */
	private String clientApiVersion;
	/** 服务端api版本 */
	private String serverApiVersion;
	/** 客户端节点表版本 */
	private String clientNodelistVersion;
	/** 服务端节点表版本 */
	private String serverNodelistVersion;
	/** 文件大小 */
	private long fileSize;
	/** 远端已有(临时)文件大小 */
	private Long remoteFileSize;
	/** 无MD5时用于比对的文件大小 */
	private long fileSizeCompare;
	/** 分片大小 */
	private int pieceNum;
	/** 分片序号 */
	private int fileIndex;
	/** 分片偏移量 */
	private long offset;
	/** 是否最后分片 */
	private boolean lastPiece;
	/** 远端文件是否存在 */
	private boolean fileExists;
	/** 文件MD5(传输时加密) */
	private String md5;
	/** MD5是否已算完 */
	private boolean md5Fin;
	/** 目录传输标志 */
	private String sessionMD5;
	/** 广播标识 */
	private String castId;
	/** 操作模式 */
	private int opFlag;
	/** 分片内容，随内容报文收发 */
	private transient byte[] fileCont;
	/** 客户端IP，服务端自行设置 */
	private transient String clientIp;

	/** 分片序号加一 */
	public void addFileIndex() {
		// Increments in place; as a header field, the new value goes out with the next writeHead
		// and is replaced by whatever the next readHead brings.
		fileIndex++;
	}

	/**
	 * After readHead this holds one of: the JSON value; "204" for a rename request; or, in a
	 * rename-style reply, the text before '|' (the whole text when there is no '|', and an empty
	 * string for a zero-length frame).
	 */
	public String getFileMsgFlag() {
		return fileMsgFlag;
	}

	public void setFileMsgFlag(String fileMsgFlag) {
		this.fileMsgFlag = fileMsgFlag;
	}

	public String getErrCode() {
		return errCode;
	}

	public void setErrCode(String errCode) {
		this.errCode = errCode;
	}

	/**
	 * Set from the text after '|' in a rename-style reply, or null. writeHead(bean, true) appends
	 * it after '|' only when it is non-null.
	 */
	public String getFileRetMsg() {
		return fileRetMsg;
	}

	public void setFileRetMsg(String fileRetMsg) {
		this.fileRetMsg = fileRetMsg;
	}

	public String getNano() {
		return nano;
	}

	public void setNano(String nano) {
		this.nano = nano;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getPasswd() {
		return passwd;
	}

	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}

	public String getSaNodeId() {
		return saNodeId;
	}

	public void setSaNodeId(String saNodeId) {
		this.saNodeId = saNodeId;
	}

	public boolean isAuthFlag() {
		return authFlag;
	}

	public void setAuthFlag(boolean authFlag) {
		this.authFlag = authFlag;
	}

	/**
	 * FtpConnector encrypts and decrypts content only when this is true or an SA call forces it,
	 * so both sides must agree on it before content is sent.
	 */
	public boolean isScrtFlag() {
		return scrtFlag;
	}

	public void setScrtFlag(boolean scrtFlag) {
		this.scrtFlag = scrtFlag;
	}

	/**
	 * Not transient, so it travels in the JSON header. FtpConnector repeats it to 24 bytes for
	 * 3DES; an 8-byte key from ScrtUtil.getDesKey fills offsets 0, 8 and 16.
	 */
	public byte[] getDesKey() {
		return desKey;
	}

	public void setDesKey(byte[] desKey) {
		this.desKey = desKey;
	}

	public boolean isZipFlag() {
		return zipFlag;
	}

	public void setZipFlag(boolean zipFlag) {
		this.zipFlag = zipFlag;
	}

	public String getCompressFlag() {
		return compressFlag;
	}

	public void setCompressFlag(String compressFlag) {
		this.compressFlag = compressFlag;
	}

	/**
	 * In a rename request, the first 100-character field after "204", trimmed of padding.
	 */
	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getTarFileName() {
		return tarFileName;
	}

	public void setTarFileName(String tarFileName) {
		this.tarFileName = tarFileName;
	}

	public String getTarSysName() {
		return tarSysName;
	}

	public void setTarSysName(String tarSysName) {
		this.tarSysName = tarSysName;
	}

	/**
	 * In a rename request, the second 100-character field, trimmed, or null when the text ends
	 * before it.
	 */
	public String getClientFileName() {
		return clientFileName;
	}

	public void setClientFileName(String clientFileName) {
		this.clientFileName = clientFileName;
	}

	public String getLastRemoteFileName() {
		return lastRemoteFileName;
	}

	public void setLastRemoteFileName(String lastRemoteFileName) {
		this.lastRemoteFileName = lastRemoteFileName;
	}

	public String getFileRenameCtrl() {
		return fileRenameCtrl;
	}

	public void setFileRenameCtrl(String fileRenameCtrl) {
		this.fileRenameCtrl = fileRenameCtrl;
	}

	/**
	 * In a rename request, everything from character 203 on, trimmed, or null when the text is no
	 * longer than 203 characters.
	 */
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

	public String getServerAddr() {
		return serverAddr;
	}

	public void setServerAddr(String serverAddr) {
		this.serverAddr = serverAddr;
	}

	public String getTargetNodeAddr() {
		return targetNodeAddr;
	}

	public void setTargetNodeAddr(String targetNodeAddr) {
		this.targetNodeAddr = targetNodeAddr;
	}

	public String getNodeList() {
		return nodeList;
	}

	public void setNodeList(String nodeList) {
		this.nodeList = nodeList;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public String getClientApiVersion() {
		return clientApiVersion;
	}

	public void setClientApiVersion(String clientApiVersion) {
		this.clientApiVersion = clientApiVersion;
	}

	public String getServerApiVersion() {
		return serverApiVersion;
	}

	public void setServerApiVersion(String serverApiVersion) {
		this.serverApiVersion = serverApiVersion;
	}

	public String getClientNodelistVersion() {
		return clientNodelistVersion;
	}

	public void setClientNodelistVersion(String clientNodelistVersion) {
		this.clientNodelistVersion = clientNodelistVersion;
	}

	public String getServerNodelistVersion() {
		return serverNodelistVersion;
	}

	public void setServerNodelistVersion(String serverNodelistVersion) {
		this.serverNodelistVersion = serverNodelistVersion;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	/**
	 * Boxed, so it can be null, unlike fileSize, whose unset value is 0.
	 */
	public Long getRemoteFileSize() {
		return remoteFileSize;
	}

	public void setRemoteFileSize(Long remoteFileSize) {
		this.remoteFileSize = remoteFileSize;
	}

	/**
	 * Besides the header, each large-file frame carries this as an 8-byte long, and readLarge
	 * overwrites it on every piece.
	 */
	public long getFileSizeCompare() {
		return fileSizeCompare;
	}

	public void setFileSizeCompare(long fileSizeCompare) {
		this.fileSizeCompare = fileSizeCompare;
	}

	public int getPieceNum() {
		return pieceNum;
	}

	public void setPieceNum(int pieceNum) {
		this.pieceNum = pieceNum;
	}

	public int getFileIndex() {
		return fileIndex;
	}

	public void setFileIndex(int fileIndex) {
		this.fileIndex = fileIndex;
	}

	public long getOffset() {
		return offset;
	}

	public void setOffset(long offset) {
		this.offset = offset;
	}

	/**
	 * Bit 0 of the large-file flag byte; writeLarge sends md5 only on the frame where this is
	 * true.
	 */
	public boolean isLastPiece() {
		return lastPiece;
	}

	public void setLastPiece(boolean lastPiece) {
		this.lastPiece = lastPiece;
	}

	public boolean isFileExists() {
		return fileExists;
	}

	public void setFileExists(boolean fileExists) {
		this.fileExists = fileExists;
	}

	/**
	 * readLarge stores null instead of an empty string, so null means no digest came with the
	 * piece.
	 */
	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	/**
	 * Bit 1 of the large-file flag byte: flag value 3 means the last piece with the MD5 finished,
	 * and 2 means the MD5 finished on an earlier piece.
	 */
	public boolean isMd5Fin() {
		return md5Fin;
	}

	public void setMd5Fin(boolean md5Fin) {
		this.md5Fin = md5Fin;
	}

	public String getSessionMD5() {
		return sessionMD5;
	}

	public void setSessionMD5(String sessionMD5) {
		this.sessionMD5 = sessionMD5;
	}

	public String getCastId() {
		return castId;
	}

	public void setCastId(String castId) {
		this.castId = castId;
	}

	public int getOpFlag() {
		return opFlag;
	}

	public void setOpFlag(int opFlag) {
		this.opFlag = opFlag;
	}

	/**
	 * Transient, so copyHead skips it and readHead leaves the current content untouched; readCont
	 * and readLarge replace it with the decrypted frame body.
	 */
	public byte[] getFileCont() {
		return fileCont;
	}

	public void setFileCont(byte[] fileCont) {
		this.fileCont = fileCont;
	}

	/**
	 * Transient and never sent; readHead keeps whatever value the server set.
	 */
	public String getClientIp() {
		return clientIp;
	}

	public void setClientIp(String clientIp) {
		this.clientIp = clientIp;
	}
}
