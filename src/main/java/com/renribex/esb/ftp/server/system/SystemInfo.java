/*
 * Holds one target system's connection settings: name, protocol, address, port, user, password and
 * remote directory. SystemManage.reload fills them from the XML parameter file, and
 * ProtocolFactory reads the protocol to choose a transfer class.
 */
package com.renribex.esb.ftp.server.system;

/**
 * <p>Title:目标系统信息</p>
 * <p>Description:文件服务器可向其上传、从其下载文件的远程目标系统</p>
 */
public class SystemInfo {

	/**
	 * SystemManage stores each entry under this name, so a later entry with the same name replaces
	 * an earlier one.
	 */
	private String sysName;

	/** 传输协议，目前为FTP */
	private String protocol;

	private String ip;

	private int port;

	private String user;

	private String passwd;

	/** 目标系统上的文件目录 */
	private String path;

	public String getSysName() {
		return sysName;
	}

	public void setSysName(String sysName) {
		this.sysName = sysName;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPasswd() {
		return passwd;
	}

	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
