/*
 * Reuses the upload data request's fields and encoding, differing only in the chunk type it
 * reports for node-forwarded uploads.
 */
package com.renribex.esc.ftp.comm.dto;

import com.renribex.esc.ftp.comm.chunk.ChunkType;

public class FileTransBynodeReqDto extends FileUploadDataReqDto {
	
	/**通过节点转发文件上传请求*/
	public static final ChunkType chunkType=ChunkType.TransFileBynodeReq;
	

	
	public FileTransBynodeReqDto() {
		super();
	}
	
	
	@Override
	public ChunkType getChunkType() {
		return FileTransBynodeReqDto.chunkType;
	}
	
	

}
