/*
 * Frames DTOs into length-prefixed chunks and back, and moves them over streams. Writing first
 * sets the DTO's lastChunk and end flags, builds the header from its chunk type code and those
 * flags, then writes and flushes the whole chunk in one call. Reading takes one chunk from
 * ChunkStreamUtil and rebuilds the DTO named by its type byte.
 */
package com.renribex.esc.ftp.comm.helper;

import com.renribex.esc.ftp.comm.chunk.ChunkConfig;
import com.renribex.esc.ftp.comm.chunk.ChunkStreamUtil;
import com.renribex.esc.ftp.comm.chunk.ChunkType;
import com.renribex.esc.ftp.comm.dto.BaseDto;
import com.renribex.esc.ftp.comm.util.BytesUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * DTO 与分包的转换及流读写。
 * <pre>
 * 分包格式：int total | byte 分包类型码 | byte 标志 | DTO 内容
 *   total：其后全部字节数（不含自身 4 字节）
 *   标志：bit0 lastChunk，bit1 end
 * </pre>
 */
public class DtoStreamChunkHelper {

	/**分包头长度（长度 4 + 类型 1 + 标志 1）*/
	public static final int HEAD_LEN = 6;

	private static final int FLAG_LAST_CHUNK = 1;
	private static final int FLAG_END = 2;

	/**
	 * 以 DTO 自身的 lastChunk/end 标志写出一个分包
	 */
	public static void writeAndFlushDto(OutputStream out, BaseDto dto) throws IOException {
		writeAndFlushDto(out, dto, new ChunkConfig(dto.isLastChunk(), dto.isEnd()));
	}

	/**
	 * 以指定的分包标志写出一个分包
	 */
	public static void writeAndFlushDto(OutputStream out, BaseDto dto, ChunkConfig chunkConfig) throws IOException {
		// The flags are copied into the DTO first because toChunk reads them from it; the caller's
		// DTO keeps the new values.
		dto.setLastChunk(chunkConfig.isLastChunk());
		dto.setEnd(chunkConfig.isEnd());
		out.write(toChunk(dto));
		out.flush();
	}

	/**
	 * 从流中读取一个分包并还原为 DTO（类型由分包类型码决定）
	 */
	public static BaseDto readDto(InputStream in) throws IOException {
		return fromChunk(ChunkStreamUtil.readChunk(in));
	}

	/**
	 * DTO 转为分包字节
	 */
	public static byte[] toChunk(BaseDto dto) {
		byte[] body = dto.toBytes();
		byte[] chunk = new byte[HEAD_LEN + body.length];
		// The total counts the type byte, the flag byte and the body. A 10-byte body gives a
		// 16-byte chunk with a total of 12.
		System.arraycopy(BytesUtil.int2Bytes(chunk.length - 4), 0, chunk, 0, 4);
		chunk[4] = (byte) dto.getChunkType().getCode();
		// Both flags set give 3, end alone gives 2, and the type code keeps only its low 8 bits.
		chunk[5] = (byte) ((dto.isLastChunk() ? FLAG_LAST_CHUNK : 0) | (dto.isEnd() ? FLAG_END : 0));
		System.arraycopy(body, 0, chunk, HEAD_LEN, body.length);
		return chunk;
	}

	/**
	 * 分包字节还原为 DTO
	 */
	public static BaseDto fromChunk(byte[] chunk) throws IOException {
		if (chunk.length < HEAD_LEN) {
			throw new IOException("分包长度错误: " + chunk.length);
		}
		// & 0xFF keeps type codes 128 to 255 positive. The array must start with the 4-byte total,
		// as toChunk builds it.
		ChunkType chunkType = ChunkType.valueOf(chunk[4] & 0xFF);
		if (chunkType == null) {
			throw new IOException("未知的分包类型: " + (chunk[4] & 0xFF));
		}
		BaseDto dto = chunkType.newDto();
		dto.setLastChunk((chunk[5] & FLAG_LAST_CHUNK) != 0);
		dto.setEnd((chunk[5] & FLAG_END) != 0);
		try {
			dto.fromBytes(chunk, HEAD_LEN, chunk.length - HEAD_LEN);
		} catch (IndexOutOfBoundsException e) {
			throw new IOException("分包内容不完整: " + chunkType, e);
		}
		return dto;
	}
}
