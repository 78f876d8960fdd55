/*
 * Mutable runtime settings; the piece size starts from the constant default.
 */
package com.renribex.esc.ftp.comm.constant;

/**
 * 系统配置
 * 你可以将这里的变量和静态对象迁移到外部配置文件
 *
 */
public class SysCfg {
	
	public static boolean printDtoJson=false;
	
	/**下载文件块默认值*/
	public static int defPieceNum=SysConst.DefPieceNum;
	
}
