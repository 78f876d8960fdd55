/*
 * Immutable description of one data node, fixed by the constructor; apiCmdPort is an Integer and
 * so may be null.
 */
package com.renribex.esb.ftp.common.model;

/**
 * 服务端推送的数据节点信息(配置项 nodesInfo 的一项)。
 */
public class PushDataNodeInfo {

	private final String nodeName;
	private final String addr;
	private final String sysName;
	private final String ms;
	private final Integer apiCmdPort;

	public PushDataNodeInfo(String nodeName, String addr, String sysName, String ms, Integer apiCmdPort) {
		this.nodeName = nodeName;
		this.addr = addr;
		this.sysName = sysName;
		this.ms = ms;
		this.apiCmdPort = apiCmdPort;
	}

	public String getNodeName() {
		return nodeName;
	}

	/** ip:port */
	public String getAddr() {
		return addr;
	}

	public String getSysName() {
		return sysName;
	}

	/** 主备标志 */
	public String getMs() {
		return ms;
	}

	public Integer getApiCmdPort() {
		return apiCmdPort;
	}
}
