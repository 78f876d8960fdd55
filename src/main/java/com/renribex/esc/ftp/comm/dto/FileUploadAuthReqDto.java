/*
 * Carries the upload authentication request fields on top of those of BaseAuthReqDto and turns
 * them into and out of a ByteArrayBuf. selfToBytes and selfFromBytes each handle the base class
 * first, then the six fields here in one fixed order, so both ends of a connection must share this
 * layout.
 */
package com.renribex.esc.ftp.comm.dto;

import com.renribex.esc.ftp.comm.buffer.ByteArrayBuf;
import com.renribex.esc.ftp.comm.chunk.ChunkType;

/**
 * 文件上传认证请求
 */
public class FileUploadAuthReqDto extends BaseAuthReqDto {

	/**
	 * getChunkType returns this tag; DtoStreamChunkHelper writes its code into the chunk header,
	 * and fromChunk maps that code back through ChunkType to create the DTO.
	 */
	public static final ChunkType chunkType = ChunkType.FileUploadAuthReq;

	/**上传完成后服务端是否重命名文件*/
	private boolean fileRename;
	/**上次（断点）上传的服务端临时文件名*/
	private String lastRemoteFileName;
	/**是否加密传输*/
	private boolean scrt;
	/**是否压缩打包*/
	private boolean pack;
	/**文件大小*/
	private long fileSize;
	/**不路由*/
	private boolean dontRoute;

	@Override
	protected void selfToBytes(ByteArrayBuf buf) {
		super.selfToBytes(buf);
		buf.writeBoolean(fileRename);
		buf.writeShortString(lastRemoteFileName);
		buf.writeBoolean(scrt);
		buf.writeBoolean(pack);
		buf.writeLong(fileSize);
		buf.writeBoolean(dontRoute);
	}

	@Override
	protected void selfFromBytes(ByteArrayBuf buf) {
		// Reads must mirror selfToBytes exactly. A field that is added, removed or moved in one
		// method must change in the other at the same place, or every later field is read from the
		// wrong bytes.
		super.selfFromBytes(buf);
		fileRename = buf.readBoolean();
		lastRemoteFileName = buf.readShortString();
		scrt = buf.readBoolean();
		pack = buf.readBoolean();
		fileSize = buf.readLong();
		dontRoute = buf.readBoolean();
	}

	@Override
	protected int objBytesLen() {
		// A fixed 100 is added to the base figure whatever the length of lastRemoteFileName.
		return super.objBytesLen() + 100;
	}

	@Override
	public ChunkType getChunkType() {
		return FileUploadAuthReqDto.chunkType;
	}

	public boolean isFileRename() {
		return fileRename;
	}

	public void setFileRename(boolean fileRename) {
		this.fileRename = fileRename;
	}

	public String getLastRemoteFileName() {
		return lastRemoteFileName;
	}

	public void setLastRemoteFileName(String lastRemoteFileName) {
		this.lastRemoteFileName = lastRemoteFileName;
	}

	public boolean isScrt() {
		return scrt;
	}

	public void setScrt(boolean scrt) {
		this.scrt = scrt;
	}

	public boolean isPack() {
		return pack;
	}

	public void setPack(boolean pack) {
		this.pack = pack;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public boolean isDontRoute() {
		return dontRoute;
	}

	public void setDontRoute(boolean dontRoute) {
		this.dontRoute = dontRoute;
	}
}
