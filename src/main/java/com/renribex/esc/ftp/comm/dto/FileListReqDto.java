/*
 * Request for the listing of a remote directory or file, carrying the authorisation sequence and
 * whether subdirectories are wanted. Its fields follow the parent's on the wire.
 */
package com.renribex.esc.ftp.comm.dto;

import com.renribex.esc.ftp.comm.buffer.ByteArrayBuf;
import com.renribex.esc.ftp.comm.chunk.ChunkType;

public class FileListReqDto extends BaseBusiDto{
	
	public static final ChunkType chunkType=ChunkType.FileListReq;
	

	/**
	 * 客户端请求的远程文件目录或文件
	 */
	private String remoreFileDir;
	
	
	/**
	 * 本次请求的授权序号
	 */
	private String authSeq;

	
	/**
	 * 是否请求目录下的子目录文件
	 */
	private boolean subFlag;
	
	
	@Override
	protected void selfToBytes(ByteArrayBuf buf) {
		super.selfToBytes(buf);

		// The order authSeq, remoreFileDir, subFlag must match selfFromBytes. Here the short
		// strings come before the boolean, unlike the auth response.
		buf.writeShortString(authSeq);
		buf.writeShortString(remoreFileDir);
		buf.writeBoolean(subFlag);
	}
	
	
	@Override
	protected void selfFromBytes(ByteArrayBuf buf) {
		super.selfFromBytes(buf);
		this.getTags();
		
		authSeq=buf.readShortString();
		remoreFileDir=buf.readShortString();
		subFlag=buf.readBoolean();
	}
	
	
	@Override
	protected int objBytesLen() {
		// Reserves 300 bytes beyond the parent's length for these fields.
		return super.objBytesLen()+300;
	}
	
	@Override
	public ChunkType getChunkType() {
		return FileListReqDto.chunkType;
	}
	
	
	public String getAuthSeq() {
		return authSeq;
	}

	public void setAuthSeq(String authSeq) {
		this.authSeq = authSeq;
	}

	public String getRemoreFileDir() {
		return remoreFileDir;
	}

	public void setRemoreFileDir(String remoreFileDir) {
		this.remoreFileDir = remoreFileDir;
	}

	public boolean isSubFlag() {
		return subFlag;
	}

	public void setSubFlag(boolean subFlag) {
		this.subFlag = subFlag;
	}
}
