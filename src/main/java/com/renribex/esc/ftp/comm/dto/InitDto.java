/*
 * Carries the seq string sent once a connection is set up, written as one short string after the
 * BaseDto fields. It does not override objBytesLen, so the inherited figure applies.
 */
package com.renribex.esc.ftp.comm.dto;

import com.renribex.esc.ftp.comm.buffer.ByteArrayBuf;
import com.renribex.esc.ftp.comm.chunk.ChunkType;

/**
 * 连接建立后服务端发送的初始化信息：流水号 nano 与随机序列 seq（用于口令摘要和 3DES 密钥）
 */
public class InitDto extends BaseDto {

	public static final ChunkType chunkType = ChunkType.Init;

	private String seq;

	@Override
	protected void selfToBytes(ByteArrayBuf buf) {
		super.selfToBytes(buf);
		buf.writeShortString(seq);
	}

	@Override
	protected void selfFromBytes(ByteArrayBuf buf) {
		super.selfFromBytes(buf);
		seq = buf.readShortString();
	}

	@Override
	public ChunkType getChunkType() {
		return InitDto.chunkType;
	}

	public String getSeq() {
		return seq;
	}

	public void setSeq(String seq) {
		this.seq = seq;
	}
}
