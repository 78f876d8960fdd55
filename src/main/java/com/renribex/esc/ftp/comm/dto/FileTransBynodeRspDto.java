/*
 * Upload data response whose only change is reporting the node-forwarding chunk type, so its
 * encoding is inherited.
 */
package com.renribex.esc.ftp.comm.dto;

import com.renribex.esc.ftp.comm.chunk.ChunkType;

public class FileTransBynodeRspDto extends FileUploadDataRspDto {
	
	/**通过节点转发文件上传响应*/
	public static final ChunkType chunkType=ChunkType.TransFileBynodeRsp;
	
	@Override
	public ChunkType getChunkType() {
		return FileTransBynodeRspDto.chunkType;
	}
	
	
}
