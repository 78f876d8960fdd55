/*
 * 代替：esc 数据节点（esc 客户端的服务端，不在本代码树中）的一个连接会话。
 */
package com.renribex.esc.ftp.datanode;

import com.renribex.esb.ftp.common.error.FtpErrCode;
import com.renribex.esb.ftp.common.error.FtpException;
import com.renribex.esb.ftp.utils.MD5Util;
import com.renribex.esc.ftp.client.helper.DesKeyHelper;
import com.renribex.esc.ftp.client.helper.PasswordHelper;
import com.renribex.esc.ftp.comm.chunk.ChunkConfig;
import com.renribex.esc.ftp.comm.dto.BaseAuthReqDto;
import com.renribex.esc.ftp.comm.dto.BaseAuthRspDto;
import com.renribex.esc.ftp.comm.dto.BaseDto;
import com.renribex.esc.ftp.comm.helper.DtoStreamChunkHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * 一个连接：流水号 nano、随机序列 seq、已认证用户，以及处理器之间共享的传输状态
 */
public class EscSession {

	private final EscDataNodeStub node;
	private final Socket socket;
	private final InputStream in;
	private final OutputStream out;
	private final long nano;
	private final String seq;
	private String uid;
	private boolean closed;
	private final Map<String, Object> attrs = new HashMap<String, Object>();

	EscSession(EscDataNodeStub node, Socket socket, long nano, String seq) throws IOException {
		this.node = node;
		this.socket = socket;
		this.in = socket.getInputStream();
		this.out = socket.getOutputStream();
		this.nano = nano;
		this.seq = seq;
	}

	/**
	 * 检查认证请求的用户与口令摘要（md5(md5(口令) + seq)，同 PasswordHelper）
	 * @return 通过返回 true，并记下用户
	 */
	public boolean checkPasswd(BaseAuthReqDto req) {
		String pw = req.getUid() == null ? null : node.getPassword(req.getUid());
		if (pw == null || !PasswordHelper.convert(MD5Util.md5(pw), seq).equals(req.getPasswd())) {
			return false;
		}
		uid = req.getUid();
		return true;
	}

	/**
	 * 填写认证应答的公共部分；口令错误时为未认证应答（FTSE0101）
	 * @return 是否通过认证
	 */
	public boolean fillAuth(BaseAuthReqDto req, BaseAuthRspDto rsp) {
		rsp.setNano(nano);
		rsp.setPieceNum(node.getPieceNum());
		rsp.setSleepTime(node.getSleepTime());
		if (!checkPasswd(req)) {
			rsp.setAuth(false);
			rsp.setErrCode(FtpErrCode.AuthUserFailed);
			rsp.setErrMsg("用户或口令错误#uid:" + req.getUid());
			return false;
		}
		rsp.setAuth(true);
		node.fillNodeList(req.getClientNodelistVersion(), rsp);
		return true;
	}

	/**
	 * 要求已认证
	 */
	public void requireAuth() throws FtpException {
		if (uid == null) {
			throw new FtpException(FtpErrCode.AuthUserFailed, nano, "未认证");
		}
	}

	/**
	 * 本会话的 3DES 密钥（同 DesKeyHelper）
	 */
	public byte[] desKey() {
		return DesKeyHelper.convert(MD5Util.md5(node.getPassword(uid)), seq);
	}

	/**
	 * 客户端给出的远程文件名在存储目录中的文件；文件名为空时报错
	 */
	public File resolve(String remoteName) throws FtpException {
		return node.resolve(remoteName, nano);
	}

	public void send(BaseDto dto) throws IOException {
		dto.setNano(nano);
		DtoStreamChunkHelper.writeAndFlushDto(out, dto);
	}

	public void send(BaseDto dto, boolean lastChunk, boolean end) throws IOException {
		dto.setNano(nano);
		DtoStreamChunkHelper.writeAndFlushDto(out, dto, new ChunkConfig(lastChunk, end));
	}

	@SuppressWarnings("unchecked")
	public <T> T attr(String key) {
		return (T) attrs.get(key);
	}

	public void attr(String key, Object value) {
		attrs.put(key, value);
	}

	/**
	 * 处理完当前请求后结束会话
	 */
	public void close() {
		closed = true;
	}

	boolean isClosed() {
		return closed;
	}

	InputStream getIn() {
		return in;
	}

	Socket getSocket() {
		return socket;
	}

	public EscDataNodeStub getNode() {
		return node;
	}

	public long getNano() {
		return nano;
	}

	public String getSeq() {
		return seq;
	}
}
