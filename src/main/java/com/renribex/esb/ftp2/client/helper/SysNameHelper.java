package com.renribex.esb.ftp2.client.helper;

import com.renribex.esb.ftp2.client.FtpClientConfig;

public class SysNameHelper {
	
	/**
	 * 获得真实的系统缩写
	 * @param config FTP客户端配置信息
	 * @param vsysName 虚拟的系统名称
	 * @return
	 */
	public static String map(FtpClientConfig config, String vsysName){
		// Names missing from the map pass through unchanged. getVsysMap must not return null.
		String sysname = config.getVsysMap().get(vsysName);
		return sysname != null ? sysname : vsysName;
	}
	
}
