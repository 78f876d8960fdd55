package com.renribex.esc.ftp.comm.dto;

import com.renribex.esc.ftp.comm.chunk.ChunkType;

/**
 * 目录方式文件下载认证请求
 */
public class FileDownloadDirAuthReqDto extends FileDownloadAuthReqDto {

	/**
	 * Same fields as the parent. Only the chunk type differs, so the receiver can tell directory
	 * mode from single-file mode.
	 */
	public static final ChunkType chunkType = ChunkType.FileDownloadDirAuthReq;

	@Override
	public ChunkType getChunkType() {
		return FileDownloadDirAuthReqDto.chunkType;
	}
}
