/*
 * Exception for file transfer failures that carries an error code and an optional session nano
 * kept as text. The long-nano constructors convert it with String.valueOf, and every constructor
 * ends in the protected four-argument one.
 */
package com.renribex.esb.ftp.common.error;

/**
 * 文件传输异常（客户端与服务端共用），携带错误码、nano 和错误信息。
 * 未给出错误信息时，getMessage() 返回 FtpErrCode.getCodeMsg(code)。
 */
public class FtpException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String code;

	private final String nano;

	private final String msg;

	public FtpException(String code) {
		this(code, null, null, null);
	}

	public FtpException(String code, String message) {
		this(code, null, message, null);
	}

	public FtpException(String code, Throwable cause) {
		this(code, null, null, cause);
	}

	public FtpException(String code, long nano) {
		this(code, String.valueOf(nano), null, null);
	}

	public FtpException(String code, long nano, Throwable cause) {
		this(code, String.valueOf(nano), null, cause);
	}

	public FtpException(String code, long nano, String message) {
		this(code, String.valueOf(nano), message, null);
	}

	public FtpException(String code, String nano, String message) {
		this(code, nano, message, null);
	}

	protected FtpException(String code, String nano, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
		this.nano = nano;
		// msg is kept separately so getMessage can tell whether a message was given. Passing a
		// null message to super keeps the cause's text out of the detail message.
		this.msg = message;
	}

	public String getCode() {
		return code;
	}

	public String getNano() {
		return nano;
	}

	@Override
	public String getMessage() {
		return msg != null ? msg : FtpErrCode.getCodeMsg(code);
	}
}
