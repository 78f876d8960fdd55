/*
 * Mutable holder for a node's name, IP address and two ports; a port that is never set stays 0.
 */
package com.renribex.esb.ftp.common.model;

/**
 * 文件服务节点。
 */
public class Node {

	private String name;
	private String ip;
	private int ftpServPort;
	private int cmdPort;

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

	public int getFtpServPort() {
		return ftpServPort;
	}

	public void setFtpServPort(int ftpServPort) {
		this.ftpServPort = ftpServPort;
	}

	public int getCmdPort() {
		return cmdPort;
	}

	public void setCmdPort(int cmdPort) {
		this.cmdPort = cmdPort;
	}
}
