/*
 * Picks the transfer class for a target system by its configured protocol. Only "FTP", in any
 * letter case, is accepted; any other value, including a null protocol, raises EFS0019.
 */
package com.renribex.esb.ftp.server.system;

import com.renribex.esb.ftp.server.error.FtpException;

/**
 * <p>Title:传输协议工厂</p>
 * <p>Description:按目标系统的协议生成传输类</p>
 */
public class ProtocolFactory {

	public static IProtocol getProtocol(SystemInfo info, String localFileName, String remoteFileName)
			throws FtpException {
		if ("FTP".equalsIgnoreCase(info.getProtocol())) {
			return new FtpProtocol(info, localFileName, remoteFileName);
		}
		throw new FtpException("EFS0019", "不支持的协议[" + info.getProtocol() + "]");
	}
}
