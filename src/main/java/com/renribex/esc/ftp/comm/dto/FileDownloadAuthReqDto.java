package com.renribex.esc.ftp.comm.dto;

import com.renribex.esc.ftp.comm.buffer.ByteArrayBuf;
import com.renribex.esc.ftp.comm.chunk.ChunkType;

/**
 * 文件下载认证请求
 */
public class FileDownloadAuthReqDto extends BaseAuthReqDto {

	public static final ChunkType chunkType = ChunkType.FileDownloadAuthReq;

	/**挂载节点名*/
	private String mountNodeName;
	/**本地已下载位置（断点续传）*/
	private long propPosition;
	/**是否重命名*/
	private boolean renameFlag;

	@Override
	protected void selfToBytes(ByteArrayBuf buf) {
		super.selfToBytes(buf);
		buf.writeShortString(mountNodeName);
		buf.writeLong(propPosition);
		buf.writeBoolean(renameFlag);
	}

	@Override
	protected void selfFromBytes(ByteArrayBuf buf) {
		super.selfFromBytes(buf);
		mountNodeName = buf.readShortString();
		propPosition = buf.readLong();
		renameFlag = buf.readBoolean();
	}

	@Override
	protected int objBytesLen() {
		return super.objBytesLen() + 100;
	}

	@Override
	public ChunkType getChunkType() {
		return FileDownloadAuthReqDto.chunkType;
	}

	public String getMountNodeName() {
		return mountNodeName;
	}

	public void setMountNodeName(String mountNodeName) {
		this.mountNodeName = mountNodeName;
	}

	public long getPropPosition() {
		return propPosition;
	}

	public void setPropPosition(long propPosition) {
		this.propPosition = propPosition;
	}

	public boolean isRenameFlag() {
		return renameFlag;
	}

	public void setRenameFlag(boolean renameFlag) {
		this.renameFlag = renameFlag;
	}
}
