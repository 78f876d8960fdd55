package com.renribex.esc.ftp.comm.dto;

import com.renribex.esc.ftp.comm.chunk.ChunkType;

/**
 * 异常应答：服务端处理出错时以错误码、错误信息回复，客户端读到后抛出 FtpException
 */
public class ExceptionDto extends BaseBusiDto {

	public static final ChunkType chunkType = ChunkType.Exception;

	public ExceptionDto() {
	}

	public ExceptionDto(String errCode, long nano, String errMsg) {
		setErrCode(errCode);
		setNano(nano);
		setErrMsg(errMsg);
	}

	@Override
	public ChunkType getChunkType() {
		return ExceptionDto.chunkType;
	}
}
