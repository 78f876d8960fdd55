package com.renribex.esc.ftp.comm.dto;

import com.renribex.esc.ftp.comm.buffer.ByteArrayBuf;
import com.renribex.esc.ftp.comm.chunk.ChunkType;

/**
 * 获取文件目录列表的认证请求
 */
public class FileListAuthReqDto extends BaseAuthReqDto {

	public static final ChunkType chunkType = ChunkType.FileListAuthReq;

	/**
	 * 客户端请求的远程文件目录
	 */
	private String remoreFileDir;

	/**
	 * 是否为获取大量文件方式
	 */
	private boolean getDirFlag;

	/**
	 * 是否请求目录下的子目录文件
	 */
	private boolean subFlag;

	@Override
	protected void selfToBytes(ByteArrayBuf buf) {
		super.selfToBytes(buf);
		// The order must match selfFromBytes: the directory string, then getDirFlag, then subFlag.
		buf.writeShortString(remoreFileDir);
		buf.writeBoolean(getDirFlag);
		buf.writeBoolean(subFlag);
	}

	@Override
	protected void selfFromBytes(ByteArrayBuf buf) {
		super.selfFromBytes(buf);
		remoreFileDir = buf.readShortString();
		getDirFlag = buf.readBoolean();
		subFlag = buf.readBoolean();
	}

	@Override
	protected int objBytesLen() {
		// 300 is a fixed estimate for the directory string and two booleans, added to the parent's
		// length.
		return super.objBytesLen() + 300;
	}

	@Override
	public ChunkType getChunkType() {
		return FileListAuthReqDto.chunkType;
	}

	public String getRemoreFileDir() {
		return remoreFileDir;
	}

	public void setRemoreFileDir(String remoreFileDir) {
		this.remoreFileDir = remoreFileDir;
	}

	public boolean isGetDirFlag() {
		return getDirFlag;
	}

	public void setGetDirFlag(boolean getDirFlag) {
		this.getDirFlag = getDirFlag;
	}

	public boolean isSubFlag() {
		return subFlag;
	}

	public void setSubFlag(boolean subFlag) {
		this.subFlag = subFlag;
	}
}
