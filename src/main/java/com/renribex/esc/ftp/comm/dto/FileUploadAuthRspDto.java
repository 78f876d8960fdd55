/*
 * Carries the server's answer to upload authentication and adds five fields to those of
 * BaseAuthRspDto. They pass through the ByteArrayBuf after the base class's own fields, in the
 * order selfToBytes writes them.
 */
package com.renribex.esc.ftp.comm.dto;

import com.renribex.esc.ftp.comm.buffer.ByteArrayBuf;
import com.renribex.esc.ftp.comm.chunk.ChunkType;

/**
 * 文件上传认证应答
 */
public class FileUploadAuthRspDto extends BaseAuthRspDto {

	public static final ChunkType chunkType = ChunkType.FileUploadAuthRsp;

	/**服务端地址*/
	private String serverAddress;
	/**服务端已收到的（临时）文件大小，即续传位置*/
	private long remoteFileSize;
	/**服务端已收到部分的MD5*/
	private String tmpFileMd5;
	/**服务端临时文件名*/
	private String tmpFileName;
	/**路由后使用的seq*/
	private String routeSeq;

	@Override
	protected void selfToBytes(ByteArrayBuf buf) {
		super.selfToBytes(buf);
		buf.writeShortString(serverAddress);
		buf.writeLong(remoteFileSize);
		buf.writeShortString(tmpFileMd5);
		buf.writeShortString(tmpFileName);
		buf.writeShortString(routeSeq);
	}

	@Override
	protected void selfFromBytes(ByteArrayBuf buf) {
		// Same order and types as selfToBytes. remoteFileSize is the one eight-byte value among
		// the short strings, so changing its type shifts every field after it.
		super.selfFromBytes(buf);
		serverAddress = buf.readShortString();
		remoteFileSize = buf.readLong();
		tmpFileMd5 = buf.readShortString();
		tmpFileName = buf.readShortString();
		routeSeq = buf.readShortString();
	}

	@Override
	protected int objBytesLen() {
		// A fixed 300 on top of the base figure, meant to cover four short strings and one long.
		return super.objBytesLen() + 300;
	}

	@Override
	public ChunkType getChunkType() {
		return FileUploadAuthRspDto.chunkType;
	}

	public String getServerAddress() {
		return serverAddress;
	}

	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	public long getRemoteFileSize() {
		return remoteFileSize;
	}

	public void setRemoteFileSize(long remoteFileSize) {
		this.remoteFileSize = remoteFileSize;
	}

	public String getTmpFileMd5() {
		return tmpFileMd5;
	}

	public void setTmpFileMd5(String tmpFileMd5) {
		this.tmpFileMd5 = tmpFileMd5;
	}

	public String getTmpFileName() {
		return tmpFileName;
	}

	public void setTmpFileName(String tmpFileName) {
		this.tmpFileName = tmpFileName;
	}

	public String getRouteSeq() {
		return routeSeq;
	}

	public void setRouteSeq(String routeSeq) {
		this.routeSeq = routeSeq;
	}
}
