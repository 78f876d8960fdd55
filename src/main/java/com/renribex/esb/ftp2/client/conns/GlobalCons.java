/*
 * Shared static constants: the config and temporary file suffixes are final, while the default
 * transmit encoding and success code can be reassigned.
 */
package com.renribex.esb.ftp2.client.conns;

public class GlobalCons {

	/**
	 * 配置文件后缀名
	 */
	public final static String CFG_FILE_EXT = ".wjcs";
	
	/**
	 * 临时文件后缀名
	 */
	public final static String TMP_FILE_EXT = ".tmp";
	
	/**
	 * 缺省通讯编码格式
	 */
	public static String TRANSMIT_ENCODING = "UTF-8";

	/**
	 * 成功码
	 */
	public static String SUCC_CODE = "0000";
	
}
