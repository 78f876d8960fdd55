/*
 * Holds the outcome of one download attempt against one server as plain mutable fields. It records
 * connect, login, file-exists and get-success flags, a data-node-list result code, API version and
 * target-node details, a Long timing value, and an error code and message. Client code fills it
 * through the setters, and readers such as MultiFtpGetTest pull serverIp, port, errCode, errMsg
 * and nano back out when a download fails. No value is checked or converted on the way in or out.
 */
package com.renribex.esc.ftp.client.report;

public class FtpGetReport {
	private boolean sussConnect;
	private boolean auth;
	private boolean fileExists;
	/**
	 * Starts at -999 rather than Java's default 0, so a report whose result was never set can be
	 * told apart from one set to 0.
	 */
	private int updateDataNodeListResult = -999;
	private boolean sussGetFile;
	private boolean toUpdateApiVersion;
	private String serverApiVersion;
	private String targetNodeAddr;
	private boolean usedTargetNode;
	/**
	 * Boxed, so it stays null until setNano is called; String.format in the test programs then
	 * prints it as null.
	 */
	private Long nano;
	private String nodeName;
	private String serverIp;
	private int port;
	private String errCode;
	private String errMsg;

	public FtpGetReport() {

	}

	/**
	 * Fills in only the server identity; every flag starts false and the remaining strings and
	 * nano start null.
	 */
	public FtpGetReport(String nodeName, String serverIp, int port) {
		this.nodeName = nodeName;
		this.serverIp = serverIp;
		this.port = port;
	}

	public boolean isSussConnect() {
		return sussConnect;
	}

	public void setSussConnect(boolean sussConnect) {
		this.sussConnect = sussConnect;
	}

	public boolean isAuth() {
		return auth;
	}

	public void setAuth(boolean auth) {
		this.auth = auth;
	}

	public boolean isFileExists() {
		return fileExists;
	}

	public void setFileExists(boolean fileExists) {
		this.fileExists = fileExists;
	}

	public int getUpdateDataNodeListResult() {
		return updateDataNodeListResult;
	}

	public void setUpdateDataNodeListResult(int updateDataNodeListResult) {
		this.updateDataNodeListResult = updateDataNodeListResult;
	}

	public boolean isSussGetFile() {
		return sussGetFile;
	}

	public void setSussGetFile(boolean sussGetFile) {
		this.sussGetFile = sussGetFile;
	}

	public boolean isToUpdateApiVersion() {
		return toUpdateApiVersion;
	}

	public void setToUpdateApiVersion(boolean toUpdateApiVersion) {
		this.toUpdateApiVersion = toUpdateApiVersion;
	}

	public String getServerApiVersion() {
		return serverApiVersion;
	}

	public void setServerApiVersion(String serverApiVersion) {
		this.serverApiVersion = serverApiVersion;
	}

	public String getTargetNodeAddr() {
		return targetNodeAddr;
	}

	public void setTargetNodeAddr(String targetNodeAddr) {
		this.targetNodeAddr = targetNodeAddr;
	}

	public boolean isUsedTargetNode() {
		return usedTargetNode;
	}

	public void setUsedTargetNode(boolean usedTargetNode) {
		this.usedTargetNode = usedTargetNode;
	}

	public Long getNano() {
		return nano;
	}

	public void setNano(Long nano) {
		this.nano = nano;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getServerIp() {
		return serverIp;
	}

	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getErrCode() {
		return errCode;
	}

	public void setErrCode(String errCode) {
		this.errCode = errCode;
	}

	public String getErrMsg() {
		return errMsg;
	}

	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}

}
