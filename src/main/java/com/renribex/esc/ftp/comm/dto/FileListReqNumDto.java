/*
 * Requests a listing of a remote directory or file, with the authorisation sequence, a
 * subdirectory flag and a maximum number of files to download. It is sent under its own chunk
 * type.
 */
package com.renribex.esc.ftp.comm.dto;

import com.renribex.esc.ftp.comm.buffer.ByteArrayBuf;
import com.renribex.esc.ftp.comm.chunk.ChunkType;

public class FileListReqNumDto extends BaseBusiDto{
	
	public static final ChunkType chunkType=ChunkType.FileListReqNum;
	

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
	/**
	 * 下载文件最大数量
	 */
	private int downloadMaxFileNum;

	
	@Override
	protected void selfToBytes(ByteArrayBuf buf) {
		super.selfToBytes(buf);

		// The wire order authSeq, remoreFileDir, subFlag, downloadMaxFileNum must match
		// selfFromBytes. The int is appended last, so the first three fields line up with the
		// plain list request's layout.
		buf.writeShortString(authSeq);
		buf.writeShortString(remoreFileDir);
		buf.writeBoolean(subFlag);
		buf.writeInt(downloadMaxFileNum);
	}
	
	
	@Override
	protected void selfFromBytes(ByteArrayBuf buf) {
		super.selfFromBytes(buf);
		this.getTags();
		
		authSeq=buf.readShortString();
		remoreFileDir=buf.readShortString();
		subFlag=buf.readBoolean();
		downloadMaxFileNum=buf.readInt();
	}
	
	
	@Override
	protected int objBytesLen() {
		// Adds 300 bytes to the parent's length, the same allowance as the request without the
		// file cap.
		return super.objBytesLen()+300;
	}
	
	@Override
	public ChunkType getChunkType() {
		return FileListReqNumDto.chunkType;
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

	public int getDownloadMaxFileNum() {
		return downloadMaxFileNum;
	}

	public void setDownloadMaxFileNum(int downloadMaxFileNum) {
		this.downloadMaxFileNum = downloadMaxFileNum;
	}
}
