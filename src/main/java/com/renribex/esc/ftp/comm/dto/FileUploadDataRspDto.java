/*
 * Carries the reply to one upload data piece. It adds two ints and one short string to the
 * BaseBusiDto fields and writes them in that order.
 */
package com.renribex.esc.ftp.comm.dto;

import com.renribex.esc.ftp.comm.buffer.ByteArrayBuf;
import com.renribex.esc.ftp.comm.chunk.ChunkType;

/**
 * 文件上传数据应答
 */
public class FileUploadDataRspDto extends BaseBusiDto {

	public static final ChunkType chunkType = ChunkType.FileUploadDataRsp;

	/**下一块大小*/
	private int pieceNum;
	/**限速休眠毫秒数*/
	private int sleepTime;
	/**最后一块时返回服务端保存文件的路径*/
	private String filePath;

	@Override
	protected void selfToBytes(ByteArrayBuf buf) {
		super.selfToBytes(buf);
		buf.writeInt(pieceNum);
		buf.writeInt(sleepTime);
		buf.writeShortString(filePath);
	}

	@Override
	protected void selfFromBytes(ByteArrayBuf buf) {
		// Both ints must be read before filePath, as selfToBytes writes them.
		super.selfFromBytes(buf);
		pieceNum = buf.readInt();
		sleepTime = buf.readInt();
		filePath = buf.readShortString();
	}

	@Override
	protected int objBytesLen() {
		// A fixed 200 is added to the base figure for the two ints and filePath, whatever the path
		// length.
		return super.objBytesLen() + 200;
	}

	@Override
	public ChunkType getChunkType() {
		return FileUploadDataRspDto.chunkType;
	}

	public int getPieceNum() {
		return pieceNum;
	}

	public void setPieceNum(int pieceNum) {
		this.pieceNum = pieceNum;
	}

	public int getSleepTime() {
		return sleepTime;
	}

	public void setSleepTime(int sleepTime) {
		this.sleepTime = sleepTime;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
}
