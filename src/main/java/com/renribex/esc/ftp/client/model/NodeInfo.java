package com.renribex.esc.ftp.client.model;

/**
 * 数据节点信息（节点名、地址、所属系统）
 */
public class NodeInfo {

	private String name;

	private String ip;

	/**
	 * port stays 0 and the strings null until set; nothing here checks range or presence.
	 */
	private int port;

	private String sysname;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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

	public String getSysname() {
		return sysname;
	}

	public void setSysname(String sysname) {
		this.sysname = sysname;
	}
}
