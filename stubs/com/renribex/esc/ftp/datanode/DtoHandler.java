/*
 * 代替：esc 数据节点（esc 客户端的服务端，不在本代码树中）的请求处理接口。
 * 每种请求 DTO 注册一个处理器：EscDataNodeStub.register(ChunkType, DtoHandler)。
 */
package com.renribex.esc.ftp.datanode;

import com.renribex.esc.ftp.comm.dto.BaseDto;

/**
 * 请求处理器：处理一个请求 DTO，通过 session 回复。
 * 抛出 FtpException 时，会话以异常应答（ExceptionDto）回复其错误码。
 */
public interface DtoHandler {

	void handle(EscSession session, BaseDto req) throws Exception;
}
