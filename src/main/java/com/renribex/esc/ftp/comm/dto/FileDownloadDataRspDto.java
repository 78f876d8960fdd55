package com.renribex.esc.ftp.comm.dto;

import com.renribex.esc.ftp.comm.buffer.ByteArrayBuf;
import com.renribex.esc.ftp.comm.chunk.ChunkType;
import com.renribex.esc.ftp.comm.constant.ChunkInitSizeConst;

/**
 * 文件下载数据应答：一块文件内容
 */
public class FileDownloadDataRspDto extends BaseBusiDto {

	/**
	 * This type code is what fromChunk reads back to choose the class to decode into, so no other
	 * DTO may share it.
	 */
	public static final ChunkType chunkType = ChunkType.FileDownloadDataRsp;

	/**下一块大小*/
	private int pieceNum;
	/**限速休眠毫秒数*/
	private int sleepTime;
	/**本块原始长度，-1 表示已读完*/
	private int readLen;
	/**本块传输内容长度*/
	private int contLen;
	/**本块的压缩方式，null 为未压缩*/
	private String compressMode;
	/**本块是否加密*/
	private boolean scrt;
	/**最后一块时为整个文件的MD5*/
	private String md5;
	/**文件内容*/
	private byte[] fileCont;

	@Override
	protected void selfToBytes(ByteArrayBuf buf) {
		// Parent fields come first. selfFromBytes reads in exactly this order, so a new field must
		// go at the same position in both methods.
		super.selfToBytes(buf);
		buf.writeInt(pieceNum);
		buf.writeInt(sleepTime);
		buf.writeInt(readLen);
		buf.writeInt(contLen);
		buf.writeShortString(compressMode);
		buf.writeBoolean(scrt);
		buf.writeShortString(md5);
		// Content is the last field, after md5, matching the read order in selfFromBytes.
		buf.writeBytes(fileCont);
	}

	@Override
	protected void selfFromBytes(ByteArrayBuf buf) {
		super.selfFromBytes(buf);
		// readLen may be -1 on the final chunk, so it is read as a signed int.
		pieceNum = buf.readInt();
		sleepTime = buf.readInt();
		readLen = buf.readInt();
		contLen = buf.readInt();
		compressMode = buf.readShortString();
		scrt = buf.readBoolean();
		md5 = buf.readShortString();
		fileCont = buf.readBytes();
	}

	@Override
	protected int objBytesLen() {
		// Adds the fixed DownloadDataChunkSize estimate to the parent's length instead of counting
		// this object's actual fields and content.
		return super.objBytesLen() + ChunkInitSizeConst.DownloadDataChunkSize;
	}

	@Override
	public ChunkType getChunkType() {
		return FileDownloadDataRspDto.chunkType;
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

	public int getReadLen() {
		return readLen;
	}

	public void setReadLen(int readLen) {
		this.readLen = readLen;
	}

	public int getContLen() {
		return contLen;
	}

	public void setContLen(int contLen) {
		this.contLen = contLen;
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

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public byte[] getFileCont() {
		return fileCont;
	}

	public void setFileCont(byte[] fileCont) {
		this.fileCont = fileCont;
	}
}
