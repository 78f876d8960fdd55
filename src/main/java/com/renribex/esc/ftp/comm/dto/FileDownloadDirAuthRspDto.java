package com.renribex.esc.ftp.comm.dto;

import com.renribex.esc.ftp.comm.chunk.ChunkType;

/**
 * 目录方式文件下载认证应答
 */
public class FileDownloadDirAuthRspDto extends FileDownloadAuthRspDto {

	/**
	 * Same fields as the parent. Only the chunk type marks the directory-mode answer.
	 */
	public static final ChunkType chunkType = ChunkType.FileDownloadDirAuthRsp;

	@Override
	public ChunkType getChunkType() {
		return FileDownloadDirAuthRspDto.chunkType;
	}
}
