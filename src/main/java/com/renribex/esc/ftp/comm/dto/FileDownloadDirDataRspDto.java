package com.renribex.esc.ftp.comm.dto;

import com.renribex.esc.ftp.comm.chunk.ChunkType;

/**
 * 目录方式文件下载数据应答
 */
public class FileDownloadDirDataRspDto extends FileDownloadDataRspDto {

	/**
	 * Same fields as the parent. Only the chunk type marks the directory-mode answer.
	 */
	public static final ChunkType chunkType = ChunkType.FileDownloadDirDataRsp;

	@Override
	public ChunkType getChunkType() {
		return FileDownloadDirDataRspDto.chunkType;
	}
}
