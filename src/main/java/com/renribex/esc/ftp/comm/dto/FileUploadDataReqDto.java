/*
 * Carries one piece of file content for an upload, along with its position, flags, compression
 * mode, MD5 and raw length, and serialises it after the BaseBusiDto fields. The content array is
 * written after all the fixed fields and read back last, so each fixed field sits at a known
 * place. Content is set through fileCont(byte[]) rather than a setter, and getFileCont returns the
 * stored array itself.
 */
package com.renribex.esc.ftp.comm.dto;

import com.renribex.esc.ftp.comm.buffer.ByteArrayBuf;
import com.renribex.esc.ftp.comm.chunk.ChunkType;
import com.renribex.esc.ftp.comm.constant.ChunkInitSizeConst;

/**
 * 文件上传数据请求：一块文件内容
 */
public class FileUploadDataReqDto extends BaseBusiDto {

	public static final ChunkType chunkType = ChunkType.FileUploadDataReq;

	/**是否同步*/
	private boolean sync;
	/**本块在文件中的位置*/
	private long position;
	/**是否续传*/
	private boolean resumeFlag;
	/**本块原始（未压缩、未加密）长度，-1 表示已读完*/
	private int readLen;
	/**流水线传输：非最后一块服务端不回复*/
	private boolean piece;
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
		super.selfToBytes(buf);
		buf.writeBoolean(sync);
		buf.writeLong(position);
		buf.writeBoolean(resumeFlag);
		buf.writeInt(readLen);
		buf.writeBoolean(piece);
		buf.writeShortString(compressMode);
		buf.writeBoolean(scrt);
		buf.writeShortString(md5);
		// Content must stay last; any fixed field added after it could not be found without first
		// knowing the content length.
		buf.writeBytes(fileCont);
	}

	@Override
	protected void selfFromBytes(ByteArrayBuf buf) {
		super.selfFromBytes(buf);
		sync = buf.readBoolean();
		position = buf.readLong();
		resumeFlag = buf.readBoolean();
		readLen = buf.readInt();
		piece = buf.readBoolean();
		compressMode = buf.readShortString();
		scrt = buf.readBoolean();
		md5 = buf.readShortString();
		fileCont = buf.readBytes();
	}

	@Override
	protected int objBytesLen() {
		// The size figure comes from the upload data constant in ChunkInitSizeConst rather than a
		// small fixed number, because this DTO carries the file piece.
		return super.objBytesLen() + ChunkInitSizeConst.UploadDataChunkSize;
	}

	@Override
	public ChunkType getChunkType() {
		return FileUploadDataReqDto.chunkType;
	}

	/**
	 * 设置本块文件内容
	 */
	public void fileCont(byte[] fileCont) {
		// Stores the caller's array itself, so changing that array before serialising changes what
		// selfToBytes writes.
		this.fileCont = fileCont;
	}

	public boolean isSync() {
		return sync;
	}

	public void setSync(boolean sync) {
		this.sync = sync;
	}

	public long getPosition() {
		return position;
	}

	public void setPosition(long position) {
		this.position = position;
	}

	public boolean isResumeFlag() {
		return resumeFlag;
	}

	public void setResumeFlag(boolean resumeFlag) {
		this.resumeFlag = resumeFlag;
	}

	public int getReadLen() {
		return readLen;
	}

	public void setReadLen(int readLen) {
		this.readLen = readLen;
	}

	public boolean isPiece() {
		return piece;
	}

	public void setPiece(boolean piece) {
		this.piece = piece;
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
}
