/*
 * Binds a listening socket at construction. In run, it accepts connections forever and starts one
 * new thread per connection, running a TcpServerDispatcher around an FtpConnector. A bind failure
 * throws EFS0010 from the constructor.
 */
package com.renribex.esb.ftp.server.socket;

import com.renribex.esb.ftp.server.error.FtpException;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Title:文件服务器Socket服务</p>
 * <p>Description:监听端口，每个连接交给一个TcpServerDispatcher线程处理</p>
 */
public class FtpTcpServer implements Runnable {

	private static Log log = LogFactory.getLog(FtpTcpServer.class);

	private ServerSocket server = null;

	public FtpTcpServer(int port) throws FtpException {
		try {
			server = new ServerSocket(port);
		} catch (IOException e) {
			if (log.isErrorEnabled()) {
				log.error("监听端口[" + port + "]失败", e);
			}
			throw new FtpException("EFS0010", e);
		}
		if (log.isInfoEnabled()) {
			log.info("开始监听端口[" + port + "]");
		}
	}

	@Override
	public void run() {
		// Errors are logged and the loop continues, so run never returns.
		while (true) {
			Socket socket = null;
			try {
				socket = server.accept();
				// If wrapping the socket or starting the thread fails, the accepted socket is
				// closed below. Once the thread has started, this loop no longer touches it.
				new Thread(new TcpServerDispatcher(new FtpConnector(socket))).start();
			} catch (Exception e) {
				if (log.isErrorEnabled()) {
					log.error("接收连接出错", e);
				}
				try {
					if (socket != null) {
						socket.close();
					}
				} catch (IOException ce) {
					log.error("关闭连接出错", ce);
				}
			}
		}
	}
}
