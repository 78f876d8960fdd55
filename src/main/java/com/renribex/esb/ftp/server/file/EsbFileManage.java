/*
 * Loads the file root and a list of per-user path grants from an XML file into a lazily built
 * singleton. It answers two questions: where a request name lives on disk, and whether a user
 * holds R or W on it. getInstance uses double-checked locking on a volatile field. reload replaces
 * the instance only after the whole file parses, so a failed reload keeps the old grants. The
 * parameter file path must be set with setFileManage before first use.
 */
package com.renribex.esb.ftp.server.file;

import com.renribex.esb.ftp.server.error.FtpException;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * <p>Title:文件权限管理</p>
 * <p>Description:文件根目录、文件名到绝对路径的转换，以及用户对文件(目录前缀)的读(R)写(W)权限</p>
 */
public class EsbFileManage {

	private static Log log = LogFactory.getLog(EsbFileManage.class);

	private static volatile EsbFileManage instance = null;

	private static String fileManage = null;

	private static final Object lock = new Object();

	/** 文件根目录 */
	private String fileHome = null;

	/** 每项为{路径前缀, 用户, 权限} */
	private List<String[]> grants = new ArrayList<String[]>();

	public static EsbFileManage getInstance() throws FtpException {
		if (instance == null) {
			synchronized (lock) {
				if (instance == null) {
					reload();
				}
			}
		}
		return instance;
	}

	public static void setFileManage(String fileManage) {
		EsbFileManage.fileManage = fileManage;
	}

	/**
	 * 重新装载文件权限参数
	 * @throws FtpException
	 */
	@SuppressWarnings("unchecked")
	public static void reload() throws FtpException {
		EsbFileManage fm = new EsbFileManage();
		try (FileReader fr = new FileReader(fileManage)) {
			SAXReader reader = new SAXReader();
			// DOCTYPE declarations are refused, so the parameter file cannot use a DTD or external
			// entities.
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = reader.read(fr);
			Element root = doc.getRootElement();
			// A missing FileHome gives new File(null), which throws; this is wrapped as EFS0014. A
			// relative root resolves against the working directory.
			fm.fileHome = new File(root.elementTextTrim("FileHome")).getAbsolutePath();
			for (Iterator<Element> i = root.elementIterator("FileInfo"); i.hasNext();) {
				Element info = i.next();
				// A missing Path, Uid or Auth child is stored as a null entry.
				fm.grants.add(new String[] { info.elementTextTrim("Path"),
						info.elementTextTrim("Uid"), info.elementTextTrim("Auth") });
			}
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("加载文件权限参数出错", e);
			}
			throw new FtpException("EFS0014", e);
		}
		// Set only after every grant is read, so a parse error never leaves a partial instance
		// visible.
		instance = fm;
		if (log.isInfoEnabled()) {
			log.info("加载文件权限参数成功，文件根目录[" + fm.fileHome + "]");
		}
	}

	/**
	 * 取得文件在本服务器上的绝对路径
	 * @param fileName 请求中的文件名
	 * @return 绝对路径
	 * @throws FtpException 文件名越出文件根目录时
	 */
	public String getFileAbsolutePath(String fileName) throws FtpException {
		// Example: with root /data/ftp, both "a/b.txt" and "/a/b.txt" give /data/ftp/a/b.txt.
		// "../etc/x" normalizes to /data/etc/x, which is outside the root, so it throws EFS0012.
		// Path.startsWith compares whole name elements, so /data/ftpx is not inside /data/ftp. The
		// joined string is returned, not the normalized one.
		String path = fileHome + (fileName.startsWith("/") ? "" : "/") + fileName;
		if (!Paths.get(path).normalize().startsWith(Paths.get(fileHome).normalize())) {
			throw new FtpException("EFS0012");
		}
		return path;
	}

	/**
	 * 判断用户对文件是否有指定的权限
	 * @param fileName 文件名
	 * @param uid 用户
	 * @param auth R:读 W:写
	 * @return 是否有权限
	 */
	public boolean isAuthToUser(String fileName, String uid, String auth) {
		// 按去掉"."、".."后的文件名比较路径前缀
		String name = Paths.get(fileName).normalize().toString();
		// The first grant matching all three conditions wins, and with no grants every check is
		// false. The prefix test is plain string startsWith, so a grant for "in" also covers
		// "inbox/a.txt". Auth "RW" allows both R and W.
		for (String[] grant : grants) {
			if (name.startsWith(grant[0]) && grant[1].equals(uid) && grant[2].contains(auth)) {
				return true;
			}
		}
		return false;
	}
}
