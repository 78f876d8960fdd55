/*
 * Holds one process-wide Properties set for the ESB client. The set is either handed in through
 * load or read lazily from the file named by the system property paesb.client.config the first
 * time a getter needs a value. Every getter goes through getProps, so later reads see whatever
 * load last installed.
 */
package com.renribex.esb.client.config;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ESB客户端参数：由ESBClient.init/reInit传入，或从系统属性paesb.client.config指定的文件加载。
 * esb.url ESB地址；esb.url.<名称> 指定名称的ESB地址；uid 机构编码；connectTimeout、readTimeout 超时(毫秒)；
 * useMasterKey 是否签名(true时用masterKey登录取工作密钥)；其余参数(jndi、isAuth等)由getLogProperty读取。
 */
public class Config {
	private static Log log = LogFactory.getLog(Config.class);

	/**
	 * Null until load runs; getProps treats null as not loaded yet.
	 */
	private static Properties props = null;

	/**
	 * 加载参数
	 */
	public static synchronized void load(Properties prop) {
		props = prop;
		if (log.isInfoEnabled()) {
			log.info("ESB客户端参数加载完成，ESB地址[" + prop.getProperty("esb.url") + "]");
		}
	}

	/**
	 * 重新加载系统属性paesb.client.config指定的参数文件
	 */
	public static void refresh() throws IOException {
		// Any failure here, including an unset property, propagates to the caller; only getProps
		// turns a failure into an empty set.
		String file = System.getProperty("paesb.client.config");
		Properties prop = new Properties();
		InputStream in = new FileInputStream(file);
		try {
			prop.load(in);
		} finally {
			in.close();
		}
		load(prop);
	}

	private static synchronized Properties getProps() {
		// This is synchronized, so concurrent first reads load the file once. After a failure
		// props becomes an empty set and is never retried until load or refresh is called again.
		if (props == null) {
			try {
				refresh();
			} catch (Exception e) {
				log.error("加载ESB客户端参数文件[" + System.getProperty("paesb.client.config") + "]失败", e);
				props = new Properties();
			}
		}
		return props;
	}

	public static String getLogProperty(String key) {
		return getProps().getProperty(key);
	}

	public static boolean isUseMasterKey() {
		return "true".equalsIgnoreCase(getLogProperty("useMasterKey"));
	}

	public static String getEsbUrl() {
		return getLogProperty("esb.url");
	}

	/**
	 * 指定名称的ESB地址(esb.url.<名称>)
	 */
	public static String getEsbUrl(String esbName) {
		return getLogProperty("esb.url." + esbName);
	}

	public static String getUid() {
		return getLogProperty("uid");
	}

	public static String getMasterKey() {
		return getLogProperty("masterKey");
	}

	public static int getConnectTimeout() {
		// A missing key gives 10000 ms. The value is trimmed and then parsed, so " 5000 " gives
		// 5000 and a non-number throws NumberFormatException.
		return Integer.parseInt(getProps().getProperty("connectTimeout", "10000").trim());
	}

	public static int getReadTimeout() {
		// Parsed like the connect timeout, defaulting to 60000 ms.
		return Integer.parseInt(getProps().getProperty("readTimeout", "60000").trim());
	}
}
