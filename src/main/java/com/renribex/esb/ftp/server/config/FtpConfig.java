/*
 * Loads server settings from an XML properties file into a process-wide instance and exposes typed
 * getters over it. The file path must be set with setConfigFile before the first getInstance call,
 * which loads lazily. reload builds a fresh instance and swaps it in only after a successful load,
 * so a failed reload leaves the previous settings in place. String getters trim values, and
 * integer getters throw NumberFormatException when a key is missing or not numeric.
 */
package com.renribex.esb.ftp.server.config;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Title:文件服务器系统参数</p>
 * <p>Description:从-Dftp.config指定的XML属性文件中装载端口、各参数文件路径等</p>
 */
public class FtpConfig {

	private static Log log = LogFactory.getLog(FtpConfig.class);

	private static FtpConfig instance = null;

	private static String configFile = null;

	private Properties prop = new Properties();

	public static FtpConfig getInstance() {
		if (instance == null) {
			reload();
		}
		return instance;
	}

	public static void setConfigFile(String configFile) {
		FtpConfig.configFile = configFile;
	}

	/**
	 * 重新装载系统参数，出错时抛出运行期异常
	 */
	public static void reload() {
		FtpConfig cfg = new FtpConfig();
		// If configFile was never set, opening the stream fails and is reported like any other
		// read error.
		try (InputStream in = new FileInputStream(configFile)) {
			cfg.prop.loadFromXML(in);
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("装载系统参数文件[" + configFile + "]出错", e);
			}
			throw new IllegalStateException("装载系统参数文件[" + configFile + "]出错:" + e, e);
		}
		// Assigned only after loadFromXML succeeds, so readers never see a half-filled instance.
		instance = cfg;
	}

	public Properties getProp() {
		return prop;
	}

	private String get(String key) {
		String value = prop.getProperty(key);
		// A missing key stays null rather than becoming an empty string, which getRemoteServPort
		// relies on.
		return value == null ? null : value.trim();
	}

	private int getInt(String key) {
		return Integer.parseInt(get(key));
	}

	public int getServPort() {
		return getInt("servPort");
	}

	public int getManagePort() {
		return getInt("managePort");
	}

	public String getAuthPath() {
		return get("authPath");
	}

	public String getFilePath() {
		return get("filePath");
	}

	public String getRulePath() {
		return get("rulePath");
	}

	public String getSystemPath() {
		return get("systemPath");
	}

	public String getF5Path() {
		return get("f5Path");
	}

	/** 一个连接中最多处理的报文数 */
	public int getMaxFilePiece() {
		return getInt("maxFilePiece");
	}

	/** 每个分片的字节数 */
	public int getPieceNum() {
		return getInt("pieceNum");
	}

	public String getRemoteServIP() {
		return get("remoteServIP");
	}

	/** 对端文件服务器的端口，未配置时与本机服务端口相同 */
	public int getRemoteServPort() {
		// Example: with servPort 9000 and no remoteServPort key, the remote port is 9000.
		return get("remoteServPort") == null ? getServPort() : getInt("remoteServPort");
	}

	public String getRemoteServName() {
		return get("remoteServName");
	}

	public boolean isNas() {
		// A missing key or any text other than "true" (in any case) yields false.
		return Boolean.parseBoolean(get("isNas"));
	}

	public String getServName() {
		return get("servName");
	}
}
