/*
 * Response saying whether a file-list request was authorised, with its authorisation sequence, the
 * file list and the address of the node holding the files. These are written to and read from a
 * ByteArrayBuf after the parent type's fields.
 */
package com.renribex.esc.ftp.comm.dto;

import com.renribex.esc.ftp.comm.buffer.ByteArrayBuf;
import com.renribex.esc.ftp.comm.chunk.ChunkType;

public class FileListAuthRspDto extends BaseBusiDto{
	
	public static final ChunkType chunkType=ChunkType.FileListAuthRsp;
	
	/**
	 * 客户端取得的单个文件列表
	 */
	private String fileList;
	
	/**
	 * 实际存放文件的节点地址
	 */
	private String targetNodeAddr;
	
	/**
	 * 本次请求是否被授权请求
	 */
	private boolean auth;
	
	/**
	 * 本次请求的授权序号
	 */
	private String authSeq;
	
	
	@Override
	protected void selfToBytes(ByteArrayBuf buf) {
		super.selfToBytes(buf);
		this.getTags();
		
		// Field order must match selfFromBytes exactly: the boolean first, then authSeq, fileList
		// and targetNodeAddr as short strings. Swapping any of them breaks decoding on the other
		// side.
		buf.writeBoolean(auth);
		buf.writeShortString(authSeq);
		buf.writeShortString(fileList);
		buf.writeShortString(targetNodeAddr);
	}
	
	@Override
	protected void selfFromBytes(ByteArrayBuf buf) {
		super.selfFromBytes(buf);
		this.getTags();
		
		auth=buf.readBoolean();
		authSeq=buf.readShortString();
		fileList=buf.readShortString();
		targetNodeAddr=buf.readShortString();
	}
	
	
	@Override
	protected int objBytesLen() {
		// Adds 300 bytes to the parent's length for this type's fields.
		return super.objBytesLen()+300;
	}
	
	@Override
	public ChunkType getChunkType() {
		return FileListAuthRspDto.chunkType;
	}

	public String getFileList() {
		return fileList;
	}

	public void setFileList(String fileList) {
		this.fileList = fileList;
	}

	public String getTargetNodeAddr() {
		return targetNodeAddr;
	}

	public void setTargetNodeAddr(String targetNodeAddr) {
		this.targetNodeAddr = targetNodeAddr;
	}

	public boolean isAuth() {
		return auth;
	}

	public void setAuth(boolean auth) {
		this.auth = auth;
	}

	public String getAuthSeq() {
		return authSeq;
	}

	public void setAuthSeq(String authSeq) {
		this.authSeq = authSeq;
	}
}
