/*
 * Runs the same startup sequence as StartFileServer but first points ftp.config at cfg/cfg1.xml
 * under the working directory, so no command-line property is needed.
 */
package com.renribex.esb.ftp.server;

import java.io.File;

/**
 *@describe	测试参数用类
 *
 */
public class StartFileServer1 extends StartFileServer{
	
	public static void main(String[] args){
		try{
			System.setProperty("ftp.config",new File("").getAbsolutePath()+"/cfg/cfg1.xml");
			System.out.println("====ESB文件服务器启动开始====");
			loadFtpConfig();
			loadUserConfig();
			loadFileConfig();
			loadRuleConfig();
			loadSystemConfig();
			startSocket();
			System.out.println("====ESB文件服务器启动成功====");
			runCheck();
		}catch(Exception fe){
			System.err.println("====文件服务器启动失败===="+fe);
		}
	}

}
