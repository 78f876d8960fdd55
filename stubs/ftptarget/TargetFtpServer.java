// 替身：ESB 文件服务器经 FTP 访问的远程目标系统（system.SystemManage / IProtocol）：
// 内嵌的 Apache FtpServer，在本机把一个目录提供给一个用户。
package ftptarget;

import java.io.File;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * 目标系统FTP服务器：java ftptarget.TargetFtpServer 端口 目录 用户 密码
 */
public class TargetFtpServer {

	public static FtpServer start(int port, String home, String user, String passwd) throws Exception {
		new File(home).mkdirs();
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		factory.addListener("default", listener.createListener());
		BaseUser u = new BaseUser();
		u.setName(user);
		u.setPassword(passwd);
		u.setHomeDirectory(new File(home).getAbsolutePath());
		u.setAuthorities(java.util.List.<Authority>of(new WritePermission()));
		factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
		factory.getUserManager().save(u);
		FtpServer server = factory.createServer();
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), args[1], args[2], args[3]);
		System.out.println("目标系统FTP服务器已启动: 127.0.0.1:" + args[0] + " " + new File(args[1]).getAbsolutePath());
	}
}
