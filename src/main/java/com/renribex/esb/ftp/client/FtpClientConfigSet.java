/*
 * Holds client configurations in one static map keyed by name, and a constructor can load the
 * COMMON entry from system configuration.
 */
package com.renribex.esb.ftp.client;

import java.util.HashMap;
import java.util.Map;

/**
 *@describe	提供客户端配置参数的获取、设置
 *
 */
public class FtpClientConfigSet{

	/**
	 * Static, so every instance reads and overwrites the same entries.
	 */
	public static Map<String,FtpClientConfig> configs = new HashMap<String,FtpClientConfig>();
	
	/**
	 * 初始化时加载公共配置
	 *
	 */
	public FtpClientConfigSet(){
		FtpClientConfig config_common=new FtpClientConfig();
		config_common.loadSysConf("COMMON");
		configs.put("COMMON",config_common);
	}
	
	/**
	 * Passing false leaves the map as it was, so COMMON exists only if something put it there
	 * earlier.
	 */
	public FtpClientConfigSet(boolean isAutomaticLoad){
		if(isAutomaticLoad){
			FtpClientConfig config_common=new FtpClientConfig();
			config_common.loadSysConf("COMMON");
			configs.put("COMMON",config_common);
		}
	}
	
	public void addConfig(String key,FtpClientConfig config){
		configs.put(key,config);
	}
	
	
}
