/*
 * Adds no fields to BaseAuthReqDto; it only tags the chunk with the node list request type.
 */
package com.renribex.esc.ftp.comm.dto;

import com.renribex.esc.ftp.comm.chunk.ChunkType;

/**
 * 节点列表请求：身份信息、系统名、客户端节点列表版本号
 */
public class NodeListReqDto extends BaseAuthReqDto {

	public static final ChunkType chunkType = ChunkType.NodeListReq;

	@Override
	public ChunkType getChunkType() {
		return NodeListReqDto.chunkType;
	}
}
