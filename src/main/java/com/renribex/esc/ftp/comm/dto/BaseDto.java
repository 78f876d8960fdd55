package com.renribex.esc.ftp.comm.dto;

import com.renribex.esc.ftp.comm.buffer.ByteArrayBuf;
import com.renribex.esc.ftp.comm.chunk.ChunkType;

/**
 * 所有 DTO 的基类。
 * 各子类在 selfToBytes/selfFromBytes 中先调用父类，再按相同顺序写/读自己的字段。
 * lastChunk/end 不在 DTO 内容中，而是由分包头携带（见 DtoStreamChunkHelper）。
 */
public abstract class BaseDto {

	/**一次传送的流水号*/
	private long nano;

	/**DTO 版本标记*/
	private String tags;

	/**最后一个分包（分包头标志）*/
	private boolean lastChunk;

	/**会话结束（分包头标志）*/
	private boolean end;

	/**
	 * 本 DTO 的分包类型
	 */
	public abstract ChunkType getChunkType();

	protected void selfToBytes(ByteArrayBuf buf) {
		buf.writeLong(nano);
		buf.writeShortString(tags);
	}

	protected void selfFromBytes(ByteArrayBuf buf) {
		nano = buf.readLong();
		tags = buf.readShortString();
	}

	/**
	 * 序列化时缓冲区的初始大小
	 */
	protected int objBytesLen() {
		return 64;
	}

	/**
	 * DTO 转为字节
	 */
	public byte[] toBytes() {
		ByteArrayBuf buf = new ByteArrayBuf(objBytesLen());
		selfToBytes(buf);
		return buf.toBytes();
	}

	/**
	 * 从字节还原 DTO 字段
	 */
	public void fromBytes(byte[] bytes, int offset, int len) {
		selfFromBytes(new ByteArrayBuf(bytes, offset, len));
	}

	public long getNano() {
		return nano;
	}

	public void setNano(long nano) {
		this.nano = nano;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public boolean isLastChunk() {
		return lastChunk;
	}

	public void setLastChunk(boolean lastChunk) {
		this.lastChunk = lastChunk;
	}

	public boolean isEnd() {
		return end;
	}

	public void setEnd(boolean end) {
		this.end = end;
	}
}
