package com.renribex.esb.ftp.server.system;

import com.renribex.esb.ftp.server.error.FtpException;

/**
 * <p>Title:目标系统传输协议</p>
 */
public interface IProtocol {

	/** 把本地文件上传到目标系统 */
	public void upload() throws FtpException;

	/** 从目标系统下载文件到本地 */
	public void download() throws FtpException;
}
