/*
 * Properties helpers that skip absent files or null values instead of failing.
 */
package com.renribex.esb.ftp.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesTool {

	public static void load(Properties prop, File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			prop.load(in);
		}
	}

	/** 文件为null或不存在时不加载 */
	public static void loadByNullSafe(Properties prop, File file) throws IOException {
		// A missing path or a directory is skipped silently, but an existing file that cannot be
		// read still throws.
		if (file != null && file.isFile()) {
			load(prop, file);
		}
	}

	/** 值为null时不设置 */
	public static void setByNullSafe(Properties prop, String key, String value) {
		if (value != null) {
			prop.setProperty(key, value);
		}
	}
}
