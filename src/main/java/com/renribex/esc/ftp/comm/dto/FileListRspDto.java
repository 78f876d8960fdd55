/*
 * Response carrying one file list as a short string after the parent's fields.
 */
package com.renribex.esc.ftp.comm.dto;

import com.renribex.esc.ftp.comm.buffer.ByteArrayBuf;
import com.renribex.esc.ftp.comm.chunk.ChunkType;

import org.apache.commons.lang3.StringUtils;

public class FileListRspDto extends BaseBusiDto{
	
	public static final ChunkType chunkType=ChunkType.FileListRsp;
	
	/**
	 * 客户端取得的单个文件列表
	 */
	private String fileList;
	
	@Override
	protected void selfToBytes(ByteArrayBuf buf) {
		super.selfToBytes(buf);
		this.getTags();
		buf.writeShortString(fileList);
	}
	
	@Override
	protected void selfFromBytes(ByteArrayBuf buf) {
		super.selfFromBytes(buf);
		
		// A non-empty tags string is parsed as a long version number. A non-numeric value makes
		// Long.valueOf throw NumberFormatException after fileList has already been set.
		String dtoVersion=this.getTags();
		fileList=buf.readShortString();
		if(StringUtils.isNotEmpty(dtoVersion)){
			long ver=Long.valueOf(dtoVersion);
			if(ver>=Long.valueOf(1811281910)){
				//预留：按版本号的处理
			}
		}
	}
	
	
	
	@Override
	protected int objBytesLen() {
		// Allows 300 bytes for the file list on top of the parent's length.
		return super.objBytesLen()+300;
	}
	
	@Override
	public ChunkType getChunkType() {
		return FileListRspDto.chunkType;
	}

	public String getFileList() {
		return fileList;
	}

	public void setFileList(String fileList) {
		this.fileList = fileList;
	}


}
