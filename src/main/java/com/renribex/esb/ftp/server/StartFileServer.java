/*
 * Starts the file server. main first loads the server settings from the file named by the
 * ftp.config property. It then loads the user, file, rule and system settings, whose paths come
 * from those server settings. Next it starts TCP listeners on the service port and the manage
 * port, each on its own thread, and finally loops forever refreshing a shared status flag. The
 * load steps must keep this order because each later one reads FtpConfig.getInstance(). Any
 * exception stops startup and is only printed.
 */
package com.renribex.esb.ftp.server;

import com.renribex.esb.ftp.server.auth.AuthFactory;
import com.renribex.esb.ftp.server.config.FtpConfig;
import com.renribex.esb.ftp.server.error.FtpException;
import com.renribex.esb.ftp.server.f5.F5DetecteMonitor;
import com.renribex.esb.ftp.server.f5.F5Status;
import com.renribex.esb.ftp.server.file.EsbFileManage;
import com.renribex.esb.ftp.server.rule.EsbRuleManage;
import com.renribex.esb.ftp.server.socket.FtpTcpServer;
import com.renribex.esb.ftp.server.system.SystemManage;

public class StartFileServer {
	
	/**
	 * 装载FTP服务器参数
	 * @throws FtpException
	 */
	public static void loadFtpConfig() throws FtpException{
		System.out.println("装载系统参数开始...");
		// Supplied with -Dftp.config on the command line; StartFileServer1 sets it in code before
		// calling this.
		String configFile = System.getProperty("ftp.config");
		FtpConfig.setConfigFile(configFile);
		FtpConfig.reload();
		System.out.println("装载系统参数成功...");
	}
	
	/**
	 * 装载用户参数
	 * @throws FtpException
	 */
	public static void loadUserConfig() throws FtpException{
		System.out.println("开始装载用户参数...");
		AuthFactory.setAuthFile(FtpConfig.getInstance().getAuthPath());
		AuthFactory.reload();
	}
	
	/**
	 * 装载文件参数
	 * @throws FtpException
	 */
	public static void loadFileConfig() throws FtpException{
		System.out.println("开始装载文件参数...");
		EsbFileManage.setFileManage(FtpConfig.getInstance().getFilePath());
		EsbFileManage.reload();
	}
	
	/**
	 * 装载规则参数
	 * @throws FtpException
	 */
	public static void loadRuleConfig() throws FtpException{
		System.out.println("开始装载规则参数...");
		EsbRuleManage.setRuleFile(FtpConfig.getInstance().getRulePath());
		EsbRuleManage.reload();
	}
	
	/**
	 * 装载系统信息参数
	 * @throws FtpException
	 */
	public static void loadSystemConfig() throws FtpException{
		System.out.println("开始装载系统信息参数...");
		SystemManage.setSystemManage(FtpConfig.getInstance().getSystemPath());
		SystemManage.reload();
	}
	
	/**
	 * 启动服务端Socket
	 * @throws FtpException
	 */
	public static void startSocket() throws FtpException{
		System.out.println("开始启动Socket服务器...");
		FtpTcpServer server = new FtpTcpServer(FtpConfig.getInstance().getServPort());
		// Each listener gets its own thread, so this method returns at once and main goes on to
		// runCheck while both ports listen.
		new Thread(server).start();
		FtpTcpServer server1 = new FtpTcpServer(FtpConfig.getInstance().getManagePort());
		new Thread(server1).start();
		System.out.println("启动Socket服务器结束...");
	}
	
	/**
	 * 主程序
	 * @param args
	 */
	public static void main(String[] args) {
		try{
			System.out.println("====ESB文件服务器启动开始====");
			loadFtpConfig();
			loadUserConfig();
			loadFileConfig();
			loadRuleConfig();
			loadSystemConfig();
			startSocket();
			System.out.println("====ESB文件服务器启动成功====");
			// runCheck never returns, so this thread stays here for the life of the process.
			runCheck();
		}catch(Exception fe){
			System.err.println("====文件服务器启动失败===="+fe);
		}
	}

	/**
	 * Every 60 seconds it stores the result of judgeF5Status in the shared F5Status instance. An
	 * exception is printed and the loop continues; if it comes from the check itself, the sleep is
	 * skipped and the check runs again at once.
	 */
	public static void runCheck() {

		while (true) {
			try {
				F5Status.getInstance().setRunning(
						F5DetecteMonitor.judgeF5Status());
				System.out.println("File Server is running. . . . . .");
				Thread.sleep(60000);
			} catch (Exception e) {
				System.err.println("F5监控运行出现异常" + e);
			}
		}
	}
}
