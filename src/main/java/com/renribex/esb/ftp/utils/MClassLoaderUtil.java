/*
 * Resolves a classpath resource to an absolute file path through the thread's context class
 * loader. Anything not backed by a plain file, such as a jar entry, gives null.
 */
package com.renribex.esb.ftp.utils;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

public class MClassLoaderUtil {

	/**
	 * 在类路径中查找资源文件
	 * @return 文件的绝对路径，找不到(或不是文件)时返回null
	 */
	public static String getResourceFile(String name) {
		URL url = Thread.currentThread().getContextClassLoader().getResource(name);
		if (url == null || !"file".equals(url.getProtocol())) {
			return null;
		}
		try {
			return new File(url.toURI()).getAbsolutePath();
		} catch (URISyntaxException e) {
			return null;
		}
	}
}
