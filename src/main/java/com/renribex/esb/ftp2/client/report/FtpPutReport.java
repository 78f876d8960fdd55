/*
 * Mutable record of one upload attempt against one node, filled in through setters and read back
 * afterwards, as the multi-node put tool does for each report when an upload fails. Flags track
 * connect, auth and put outcome. The other fields hold node identity, error details, target node
 * data and the server API version. Getters return exactly what was last set.
 */
package com.renribex.esb.ftp2.client.report;

public class FtpPutReport {
	
	private boolean sussConnect;
	private boolean auth;
	/**
	 * Starts at -999 rather than 0, and the getter keeps returning -999 until a result is set.
	 */
	private int updateDataNodeListResult = -999;
	private boolean sussPutFile;
	
	private boolean toUpdateApiVersion;
	private String serverApiVersion;
	
	private String nodeName;
	
	private String serverIp;
	private int port;
	
	private String errCode;
	private String errMsg;
	
	private String targetNodeAddr;
	private boolean usedTargetNode;
	private String nano;

	
	/**
	 * All fields keep Java defaults: strings null, port 0, flags false.
	 */
	public FtpPutReport(){
		
	}
	
	public FtpPutReport(String nodeName,String serverIp,int port){
		this.nodeName = nodeName;
		this.serverIp = serverIp;
		this.port = port;
	}
	
	/**
	 * Name-only node: serverIp becomes "" and port -1 instead of null and 0. A report printed with
	 * String.format therefore shows an empty IP and -1.
	 */
	public FtpPutReport(String nodeName){
		this.nodeName = nodeName;
		this.serverIp = "";
		this.port = -1;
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

	public int getUpdateDataNodeListResult() {
		return updateDataNodeListResult;
	}

	public void setUpdateDataNodeListResult(int updateDataNodeListResult) {
		this.updateDataNodeListResult = updateDataNodeListResult;
	}

	public boolean isSussPutFile() {
		return sussPutFile;
	}

	public void setSussPutFile(boolean sussPutFile) {
		this.sussPutFile = sussPutFile;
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

	/**
	 * @return the nano
	 */
	public String getNano() {
		return nano;
	}

	/**
	 * @param nano the nano to set
	 */
	public void setNano(String nano) {
		this.nano = nano;
	}

}
