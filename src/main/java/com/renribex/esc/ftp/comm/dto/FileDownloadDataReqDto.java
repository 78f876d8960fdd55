package com.renribex.esc.ftp.comm.dto;

import com.renribex.esc.ftp.comm.buffer.ByteArrayBuf;
import com.renribex.esc.ftp.comm.chunk.ChunkType;

/**
 * 文件下载数据请求
 */
public class FileDownloadDataReqDto extends BaseBusiDto {

	public static final ChunkType chunkType = ChunkType.FileDownloadDataReq;

	/**请求的文件位置*/
	private long position;
	/**请求的块大小*/
	private int pieceNum;
	/**压缩方式*/
	private String compressMode;
	/**是否加密*/
	private boolean scrt;

	public FileDownloadDataReqDto() {
	}

	public FileDownloadDataReqDto(long position) {
		this.position = position;
	}

	@Override
	protected void selfToBytes(ByteArrayBuf buf) {
		super.selfToBytes(buf);
		buf.writeLong(position);
		buf.writeInt(pieceNum);
		buf.writeShortString(compressMode);
		buf.writeBoolean(scrt);
	}

	@Override
	protected void selfFromBytes(ByteArrayBuf buf) {
		super.selfFromBytes(buf);
		position = buf.readLong();
		pieceNum = buf.readInt();
		compressMode = buf.readShortString();
		scrt = buf.readBoolean();
	}

	@Override
	protected int objBytesLen() {
		return super.objBytesLen() + 100;
	}

	@Override
	public ChunkType getChunkType() {
		return FileDownloadDataReqDto.chunkType;
	}

	public long getPosition() {
		return position;
	}

	public void setPosition(long position) {
		this.position = position;
	}

	public int getPieceNum() {
		return pieceNum;
	}

	public void setPieceNum(int pieceNum) {
		this.pieceNum = pieceNum;
	}

	public String getCompressMode() {
		return compressMode;
	}

	public void setCompressMode(String compressMode) {
		this.compressMode = compressMode;
	}

	public boolean isScrt() {
		return scrt;
	}

	public void setScrt(boolean scrt) {
		this.scrt = scrt;
	}
}
