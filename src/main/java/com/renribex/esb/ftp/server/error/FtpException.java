/*
 * Shared transfer exception that carries a server error code. Its static block touches FtpErrCode
 * so the server codes are registered before any message is built.
 */
package com.renribex.esb.ftp.server.error;

/**
 * <p>Title:文件服务器异常</p>
 * <p>Description:携带服务端错误码(EFSnnnn)的公共文件传输异常</p>
 */
public class FtpException extends com.renribex.esb.ftp.common.error.FtpException {

	private static final long serialVersionUID = 1L;

	static {
		// 登记服务端错误码，使getMessage()能给出错误信息
		FtpErrCode.getCodeMsg(null);
	}

	public FtpException(String code) {
		super(code);
	}

	public FtpException(String code, String message) {
		super(code, message);
	}

	public FtpException(String code, Throwable cause) {
		super(code, cause);
	}
}
