/*
 * Logs, per thread, the milliseconds since that thread's previous mark; for example, marks at 1000
 * and 1250 ms report 250 ms, and the first mark on a thread reports 0.
 */
package com.renribex.esb.ftp.common.helper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 性能调试：按线程记录各标记点的时间，debug 日志输出与上一标记点的间隔。
 */
public class CapabilityDebugHelper {

	private static final Logger log = LoggerFactory.getLogger(CapabilityDebugHelper.class);

	private static final ThreadLocal<Long> lastMark = new ThreadLocal<>();

	public static void markCurrTime(String mark) {
		if (!log.isDebugEnabled()) {
			return;
		}
		long now = System.currentTimeMillis();
		Long last = lastMark.get();
		lastMark.set(now);
		log.debug("性能标记[{}]#距上一标记{}ms", mark, last == null ? 0 : now - last);
	}
}
