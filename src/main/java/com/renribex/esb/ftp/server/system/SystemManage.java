/*
 * Loads the target-system parameter file into a map keyed by system name and answers lookups from
 * one process-wide instance. The file is an XML document in which each child element of the root
 * describes one system. setSystemManage must supply the file path before the first getInstance,
 * which loads lazily under a lock. reload builds a complete new instance and publishes it only
 * after every entry has parsed, so a failed reload leaves the previous instance in place.
 */
package com.renribex.esb.ftp.server.system;

import com.renribex.esb.ftp.server.error.FtpException;

import java.io.FileReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * <p>Title:目标系统管理</p>
 * <p>Description:装载目标系统参数文件，按系统名取得目标系统信息</p>
 */
public class SystemManage {

	private static Log log = LogFactory.getLog(SystemManage.class);

	/**
	 * Volatile so that a thread skipping the lock in getInstance still sees a fully built
	 * instance.
	 */
	private static volatile SystemManage instance = null;

	private static String systemManage = null;

	private static final Object lock = new Object();

	private Map<String, SystemInfo> systems = new HashMap<String, SystemInfo>();

	public static SystemManage getInstance() throws FtpException {
		if (instance == null) {
			synchronized (lock) {
				if (instance == null) {
					reload();
				}
			}
		}
		return instance;
	}

	public static void setSystemManage(String systemManage) {
		SystemManage.systemManage = systemManage;
	}

	/**
	 * 重新装载目标系统参数
	 * @throws FtpException
	 */
	@SuppressWarnings("unchecked")
	public static void reload() throws FtpException {
		SystemManage sm = new SystemManage();
		try (FileReader fr = new FileReader(systemManage)) {
			SAXReader reader = new SAXReader();
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = reader.read(fr);
			for (Iterator<Element> i = doc.getRootElement().elementIterator(); i.hasNext();) {
				Element e = i.next();
				SystemInfo info = new SystemInfo();
				info.setSysName(e.elementTextTrim("SysName"));
				info.setProtocol(e.elementTextTrim("Protocol"));
				info.setIp(e.elementTextTrim("Ip"));
				// A missing or non-numeric Port makes parseInt throw. Like every other failure
				// here, it is logged and rethrown as EFS0018.
				info.setPort(Integer.parseInt(e.elementTextTrim("Port")));
				info.setUser(e.elementTextTrim("User"));
				info.setPasswd(e.elementTextTrim("Passwd"));
				info.setPath(e.elementTextTrim("Path"));
				sm.systems.put(info.getSysName(), info);
			}
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("加载目标系统参数出错", e);
			}
			throw new FtpException("EFS0018", e);
		}
		instance = sm;
	}

	/**
	 * 取得目标系统信息
	 * @param sysName 系统名
	 * @return 未配置该系统时为null
	 */
	public SystemInfo getSystemInfo(String sysName) {
		return sysName == null ? null : systems.get(sysName);
	}
}
