package com.renribex.esc.ftp.comm.dto;

import com.renribex.esc.ftp.comm.buffer.ByteArrayBuf;

/**
 * 认证请求基类：上传、下载等认证请求共有的身份与文件信息
 */
public abstract class BaseAuthReqDto extends BaseBusiDto {

	private String apiVersion;
	private String uid;
	/**口令摘要：md5(md5(口令) + seq)*/
	private String passwd;
	private String sysname;
	/**服务端文件名*/
	private String fileName;
	/**客户端文件名*/
	private String clientFileName;
	private String tranCode;
	private String clientNodelistVersion;
	private String vsysmap;
	private String targetSysname;
	private String targetFileName;
	/**压缩方式："gzip"、"snappy"，null 为不压缩*/
	private String compressMode;
	private String clientIp;

	@Override
	protected void selfToBytes(ByteArrayBuf buf) {
		super.selfToBytes(buf);
		buf.writeShortString(apiVersion);
		buf.writeShortString(uid);
		buf.writeShortString(passwd);
		buf.writeShortString(sysname);
		buf.writeShortString(fileName);
		buf.writeShortString(clientFileName);
		buf.writeShortString(tranCode);
		buf.writeShortString(clientNodelistVersion);
		buf.writeLongString(vsysmap);
		buf.writeShortString(targetSysname);
		buf.writeShortString(targetFileName);
		buf.writeShortString(compressMode);
		buf.writeShortString(clientIp);
	}

	@Override
	protected void selfFromBytes(ByteArrayBuf buf) {
		super.selfFromBytes(buf);
		apiVersion = buf.readShortString();
		uid = buf.readShortString();
		passwd = buf.readShortString();
		sysname = buf.readShortString();
		fileName = buf.readShortString();
		clientFileName = buf.readShortString();
		tranCode = buf.readShortString();
		clientNodelistVersion = buf.readShortString();
		vsysmap = buf.readLongString();
		targetSysname = buf.readShortString();
		targetFileName = buf.readShortString();
		compressMode = buf.readShortString();
		clientIp = buf.readShortString();
	}

	@Override
	protected int objBytesLen() {
		return super.objBytesLen() + 600;
	}

	public String getApiVersion() {
		return apiVersion;
	}

	public void setApiVersion(String apiVersion) {
		this.apiVersion = apiVersion;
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

	public String getSysname() {
		return sysname;
	}

	public void setSysname(String sysname) {
		this.sysname = sysname;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getClientFileName() {
		return clientFileName;
	}

	public void setClientFileName(String clientFileName) {
		this.clientFileName = clientFileName;
	}

	public String getTranCode() {
		return tranCode;
	}

	public void setTranCode(String tranCode) {
		this.tranCode = tranCode;
	}

	public String getClientNodelistVersion() {
		return clientNodelistVersion;
	}

	public void setClientNodelistVersion(String clientNodelistVersion) {
		this.clientNodelistVersion = clientNodelistVersion;
	}

	public String getVsysmap() {
		return vsysmap;
	}

	public void setVsysmap(String vsysmap) {
		this.vsysmap = vsysmap;
	}

	public String getTargetSysname() {
		return targetSysname;
	}

	public void setTargetSysname(String targetSysname) {
		this.targetSysname = targetSysname;
	}

	public String getTargetFileName() {
		return targetFileName;
	}

	public void setTargetFileName(String targetFileName) {
		this.targetFileName = targetFileName;
	}

	public String getCompressMode() {
		return compressMode;
	}

	public void setCompressMode(String compressMode) {
		this.compressMode = compressMode;
	}

	public String getClientIp() {
		return clientIp;
	}

	public void setClientIp(String clientIp) {
		this.clientIp = clientIp;
	}
}
