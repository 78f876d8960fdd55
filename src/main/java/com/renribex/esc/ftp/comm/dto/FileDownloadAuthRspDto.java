package com.renribex.esc.ftp.comm.dto;

import com.renribex.esc.ftp.comm.buffer.ByteArrayBuf;
import com.renribex.esc.ftp.comm.chunk.ChunkType;

/**
 * 文件下载认证应答
 */
public class FileDownloadAuthRspDto extends BaseAuthRspDto {

	public static final ChunkType chunkType = ChunkType.FileDownloadAuthRsp;

	/**服务端文件是否存在*/
	private boolean fileExists;
	/**文件大小*/
	private long fileSize;
	/**文件版本（最后修改时间）*/
	private long fileVersion;
	/**是否压缩打包*/
	private boolean pack;
	/**续传时服务端文件前 propPosition 字节的MD5*/
	private String tmpMd5;

	@Override
	protected void selfToBytes(ByteArrayBuf buf) {
		super.selfToBytes(buf);
		buf.writeBoolean(fileExists);
		buf.writeLong(fileSize);
		buf.writeLong(fileVersion);
		buf.writeBoolean(pack);
		buf.writeShortString(tmpMd5);
	}

	@Override
	protected void selfFromBytes(ByteArrayBuf buf) {
		super.selfFromBytes(buf);
		fileExists = buf.readBoolean();
		fileSize = buf.readLong();
		fileVersion = buf.readLong();
		pack = buf.readBoolean();
		tmpMd5 = buf.readShortString();
	}

	@Override
	protected int objBytesLen() {
		return super.objBytesLen() + 100;
	}

	@Override
	public ChunkType getChunkType() {
		return FileDownloadAuthRspDto.chunkType;
	}

	public boolean isFileExists() {
		return fileExists;
	}

	public void setFileExists(boolean fileExists) {
		this.fileExists = fileExists;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public long getFileVersion() {
		return fileVersion;
	}

	public void setFileVersion(long fileVersion) {
		this.fileVersion = fileVersion;
	}

	public boolean isPack() {
		return pack;
	}

	public void setPack(boolean pack) {
		this.pack = pack;
	}

	public String getTmpMd5() {
		return tmpMd5;
	}

	public void setTmpMd5(String tmpMd5) {
		this.tmpMd5 = tmpMd5;
	}
}
