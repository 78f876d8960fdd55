/*
 * Translates a virtual system name to a system code through the map held by FtpClientConfig.
 */
package com.renribex.esc.ftp.client.helper;

import com.renribex.esc.ftp.client.FtpClientConfig;

/**
 * 系统代码映射
 */
public class SysNameHelper {

	public static String map(FtpClientConfig config, String vsysName) {
		String sysname = config.getVsysMap().get(vsysName);
		
		/**
		 * 如果在映射配置中，找不到，则返回虚拟系统名
		 */
		return sysname == null ? vsysName : sysname;
	}
}
