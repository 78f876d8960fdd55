/*
 * Checked exception built from a message plus the underlying cause of a failed service call.
 */
package com.renribex.esb.client.exception;

/**
 * 服务交易失败(超时、连接不上、组包拆包出错)
 */
public class TimeoutException extends Exception {
	private static final long serialVersionUID = 1L;

	public TimeoutException(String message, Throwable cause) {
		super(message, cause);
	}
}
