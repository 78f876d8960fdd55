/*
 * Process-wide flag holding the last F5 probe answer. It is volatile so a change made by one
 * thread is seen by the others, and it starts as false.
 */
package com.renribex.esb.ftp.server.f5;

/**
 * <p>Title:文件服务器F5运行状态</p>
 * <p>Description:缓存F5探测请求应答的状态，true为正常运行，false为隔离</p>
 */
public class F5Status {

	private static final F5Status instance = new F5Status();

	private volatile boolean running = false;

	public static F5Status getInstance() {
		return instance;
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}
}
