package com.renribex.esc.ftp.comm.dto;

import com.renribex.esc.ftp.comm.buffer.ByteArrayBuf;

/**
 * 认证应答基类：认证结果、节点列表推送、目标节点、传输块大小与限速
 */
public abstract class BaseAuthRspDto extends BaseBusiDto {

	/**本次请求是否通过认证*/
	private boolean auth;
	/**服务端推送的节点列表（json）*/
	private String nodeList;
	private String serverNodelistVersion;
	private String vsysmap;
	/**实际存放文件的节点地址（ip:port），null 或 "1" 表示当前节点*/
	private String targetNodeAddr;
	/**每块传输大小*/
	private int pieceNum;
	/**限速：每块之间的休眠毫秒数*/
	private int sleepTime;

	@Override
	protected void selfToBytes(ByteArrayBuf buf) {
		super.selfToBytes(buf);
		buf.writeBoolean(auth);
		buf.writeLongString(nodeList);
		buf.writeShortString(serverNodelistVersion);
		buf.writeLongString(vsysmap);
		buf.writeShortString(targetNodeAddr);
		buf.writeInt(pieceNum);
		buf.writeInt(sleepTime);
	}

	@Override
	protected void selfFromBytes(ByteArrayBuf buf) {
		super.selfFromBytes(buf);
		auth = buf.readBoolean();
		nodeList = buf.readLongString();
		serverNodelistVersion = buf.readShortString();
		vsysmap = buf.readLongString();
		targetNodeAddr = buf.readShortString();
		pieceNum = buf.readInt();
		sleepTime = buf.readInt();
	}

	@Override
	protected int objBytesLen() {
		return super.objBytesLen() + 300;
	}

	public boolean isAuth() {
		return auth;
	}

	public void setAuth(boolean auth) {
		this.auth = auth;
	}

	public String getNodeList() {
		return nodeList;
	}

	public void setNodeList(String nodeList) {
		this.nodeList = nodeList;
	}

	public String getServerNodelistVersion() {
		return serverNodelistVersion;
	}

	public void setServerNodelistVersion(String serverNodelistVersion) {
		this.serverNodelistVersion = serverNodelistVersion;
	}

	public String getVsysmap() {
		return vsysmap;
	}

	public void setVsysmap(String vsysmap) {
		this.vsysmap = vsysmap;
	}

	public String getTargetNodeAddr() {
		return targetNodeAddr;
	}

	public void setTargetNodeAddr(String targetNodeAddr) {
		this.targetNodeAddr = targetNodeAddr;
	}

	public int getPieceNum() {
		return pieceNum;
	}

	public void setPieceNum(int pieceNum) {
		this.pieceNum = pieceNum;
	}

	public int getSleepTime() {
		return sleepTime;
	}

	public void setSleepTime(int sleepTime) {
		this.sleepTime = sleepTime;
	}
}
