/*
 * Carries the node list answer, adding one string to the fields of BaseAuthRspDto.
 */
package com.renribex.esc.ftp.comm.dto;

import com.renribex.esc.ftp.comm.buffer.ByteArrayBuf;
import com.renribex.esc.ftp.comm.chunk.ChunkType;

/**
 * 节点列表应答：节点列表（json）、版本号、虚拟系统映射
 */
public class NodeListRspDto extends BaseAuthRspDto {

	public static final ChunkType chunkType = ChunkType.NodeListRsp;

	/**节点列表（json）*/
	private String nodesData;

	@Override
	protected void selfToBytes(ByteArrayBuf buf) {
		super.selfToBytes(buf);
		// Uses the long-string form, unlike the short strings in the other DTOs, and selfFromBytes
		// must read it with the matching long-string call.
		buf.writeLongString(nodesData);
	}

	@Override
	protected void selfFromBytes(ByteArrayBuf buf) {
		super.selfFromBytes(buf);
		nodesData = buf.readLongString();
	}

	@Override
	protected int objBytesLen() {
		// A fixed 300 whatever the length of nodesData.
		return super.objBytesLen() + 300;
	}

	@Override
	public ChunkType getChunkType() {
		return NodeListRspDto.chunkType;
	}

	public String getNodesData() {
		return nodesData;
	}

	public void setNodesData(String nodesData) {
		this.nodesData = nodesData;
	}
}
