package com.renribex.esc.ftp.comm.dto;

import com.renribex.esc.ftp.comm.chunk.ChunkType;

/**
 * 目录方式文件下载数据请求
 */
public class FileDownloadDirDataReqDto extends FileDownloadDataReqDto {

	public static final ChunkType chunkType = ChunkType.FileDownloadDirDataReq;

	/**
	 * A no-argument constructor, for creating the DTO before its fields are filled from bytes.
	 */
	public FileDownloadDirDataReqDto() {
	}

	/**
	 * position is stored by the parent. This class adds only its own chunk type.
	 */
	public FileDownloadDirDataReqDto(long position) {
		super(position);
	}

	@Override
	public ChunkType getChunkType() {
		return FileDownloadDirDataReqDto.chunkType;
	}
}
