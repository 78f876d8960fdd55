/*
 * Fixed defaults for the charset, the transfer piece size and the socket timeouts. A read timeout
 * of 2000 ms tried 300 times gives an effective read timeout of 600,000 ms, or ten minutes.
 */
package com.renribex.esc.ftp.comm.constant;

import java.nio.charset.Charset;

public class SysConst {
	
	/**
	 * 默认字符集
	 */
	public static final Charset DefCharset=Charset.forName("UTF-8");
	
	
	/**默认文件块传输大小: 512K*/
	public static final int DefPieceNum=512*1024;
	
	/**最小文件块传输大小: 1024*/
	public static final int DefMinPieceNum=1024;
	
	/**连接超时配置 20L*1000*/
	public static final int DefConnectTimeOutInterval=(int) (20L*1000);
	
	/**连接超时重试次数 1*/
	public static final int DefConnectTimeOutRetryCount=1;
	
	/**
	 * 读超时配置 2*1000ms
	 */
	public static final int DefSoTimeOutInterval=2*1000;
	
	/**
	 * 读超时重试次数 
	 * 实际读超时配置 = DefSoTimeOutInterval *  DefSoTimeOutRetryCount
	 */
	public static final int DefSoTimeOutRetryCount=300;
	
}
