/*
 * Reads the shared client configuration file and keeps only the keys of one system, with the
 * system prefix removed.
 */
package com.renribex.esb.ftp.client;

import com.renribex.esb.ftp.utils.PropertiesTool;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *@describe	客户端配置参数：配置文件(-Dftp.client.config，默认cfg/FtpClientConfig.properties)中
 *			以"系统名."开头的参数为该系统的配置
 */
public class FtpClientConfig {

	private static Log log = LogFactory.getLog(FtpClientConfig.class);

	private Properties sysProp = new Properties();

	/**
	 * 装载指定系统的配置参数
	 * @param sysName 系统名，公共配置为COMMON
	 */
	public void loadSysConf(String sysName) {
		String confFile = System.getProperty("ftp.client.config", "cfg/FtpClientConfig.properties");
		Properties all = new Properties();
		// A missing or unreadable file is only logged; the loop then sees no keys and sysProp
		// stays as it was.
		try {
			PropertiesTool.load(all, new File(confFile));
		} catch (IOException e) {
			if (log.isErrorEnabled()) {
				log.error("读取客户端配置文件[" + confFile + "]出错", e);
			}
		}
		for (String key : all.stringPropertyNames()) {
			// The prefix includes the dot, so with sysName COMMON the key COMMON.timeout becomes
			// timeout while COMMONX.timeout is skipped. Repeated calls add to the same sysProp and
			// overwrite equal keys.
			if (key.startsWith(sysName + ".")) {
				sysProp.setProperty(key.substring(sysName.length() + 1), all.getProperty(key));
			}
		}
	}
}
