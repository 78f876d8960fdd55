/*
 * Wraps the shared connector so that every read, write and close reports failures as the server's
 * FtpException. Shared exceptions are rewrapped as EFS0010 with their underlying cause, while
 * exceptions already of the server type pass through unchanged. The constructors are not wrapped
 * and still throw the shared exception type.
 */
package com.renribex.esb.ftp.server.socket;

import com.renribex.esb.ftp.common.msg.FileMsgBean;
import com.renribex.esb.ftp.server.error.FtpException;

import java.net.Socket;

/**
 * <p>Title:文件服务器通讯连接</p>
 * <p>Description:报文格式由公共连接类实现，本类把通讯错误转为服务端错误码EFS0010，
 * 原始IOException(连接结束时为EOFException)仍为其cause</p>
 */
public class FtpConnector extends com.renribex.esb.ftp.common.socket.FtpConnector {

	/** 服务端：使用已接受的连接 */
	public FtpConnector(Socket socket) throws com.renribex.esb.ftp.common.error.FtpException {
		super(socket);
	}

	/** 连接对端文件服务器 */
	public FtpConnector(String ip, int port) throws com.renribex.esb.ftp.common.error.FtpException {
		super(ip, port);
	}

	private static FtpException toServer(com.renribex.esb.ftp.common.error.FtpException e) {
		// An exception that is already server-side is returned as is, so its own code is not
		// replaced by EFS0010.
		if (e instanceof FtpException) {
			return (FtpException) e;
		}
		// The shared exception's cause becomes the new cause. When it has none, the shared
		// exception itself is used, so the chain is never empty.
		return new FtpException("EFS0010", e.getCause() == null ? e : e.getCause());
	}

	@Override
	public void readHead(FileMsgBean bean) throws FtpException {
		try {
			super.readHead(bean);
		} catch (com.renribex.esb.ftp.common.error.FtpException e) {
			throw toServer(e);
		}
	}

	@Override
	public void writeHead(FileMsgBean bean) throws FtpException {
		// Routes through the overridden two-argument form, so both forms get the same error
		// mapping.
		writeHead(bean, false);
	}

	@Override
	public void writeHead(FileMsgBean bean, boolean isRename) throws FtpException {
		try {
			super.writeHead(bean, isRename);
		} catch (com.renribex.esb.ftp.common.error.FtpException e) {
			throw toServer(e);
		}
	}

	@Override
	public void readCont(FileMsgBean bean) throws FtpException {
		try {
			super.readCont(bean);
		} catch (com.renribex.esb.ftp.common.error.FtpException e) {
			throw toServer(e);
		}
	}

	@Override
	public void writeCont(FileMsgBean bean) throws FtpException {
		try {
			super.writeCont(bean);
		} catch (com.renribex.esb.ftp.common.error.FtpException e) {
			throw toServer(e);
		}
	}

	@Override
	public void close() throws FtpException {
		try {
			super.close();
		} catch (com.renribex.esb.ftp.common.error.FtpException e) {
			throw toServer(e);
		}
	}
}
