/*
 * Keeps user ids and passwords read from an XML file and checks requests against them. setAuthFile
 * must be called before the first load. reload builds a new instance, fills it from that file, and
 * publishes it only if loading succeeds, so a failed reload keeps the previous instance. Passwords
 * with the ${3DES} prefix are decrypted on load. If any password was in plain text, save rewrites
 * the whole file with every password encrypted.
 */
package com.renribex.esb.ftp.server.auth;

import com.renribex.esb.ftp.server.error.FtpException;
import com.renribex.esb.ftp.server.msg.FileMsgBean;
import com.renribex.esb.ftp.server.scrt.ScrtUtil;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class AuthFactory {
	
	private static Log log = LogFactory.getLog(AuthFactory.class);

	/**
	 * Keyed by Uid, so when a Uid appears twice in the file the later entry replaces the earlier
	 * one.
	 */
	private Map<String,AuthInfo> authInfoPool = new HashMap<String,AuthInfo>();

	private static AuthFactory instance = null;

	private static String authFile = null;
	
	private static final Object lock = new Object();

	public static AuthFactory getInstance() throws FtpException {

		// Loads lazily on first use. reload assigns instance itself, so the second null check
		// inside the lock stops a waiting thread from loading again; if the load throws, instance
		// stays null and the next call retries.
		if (instance == null) {
			synchronized (lock) {
				if (instance == null) {
					reload();
				}
			}
		}
		return instance;
	}
	
	/**
	 * 装载用户认证信息
	 * @throws FtpException
	 */
	@SuppressWarnings("unchecked")
	public void load() throws FtpException{
		
		if(log.isInfoEnabled()){
			log.info("加载用户认证信息...");
		}

		SAXReader reader = new SAXReader();
		Document doc;
		FileReader fr = null;
		boolean saveFlag =false;
		try {
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			fr = new FileReader(authFile);
			doc = reader.read(fr);
			Element root = doc.getRootElement();
			Element userInfo =null;
			// Every child of the root is treated as one user whatever its name. A missing Passwd
			// makes passwd null, so startsWith throws and the error comes out as EFS0063.
			for (Iterator i = root.elementIterator(); i.hasNext();) {
				userInfo = (Element) i.next();
				String uid = userInfo.elementText("Uid");
				String passwd = userInfo.elementText("Passwd");
				//如果是新密码为明文,将需要保存返回值。
				if(passwd.startsWith("${3DES}"))
				{
					// Drops the 7-character ${3DES} prefix before decrypting.
					passwd = ScrtUtil.decryptEsb(passwd.substring(7));
					
					
				}
				else{
					// A single plain-text password is enough to make the whole file be rewritten
					// after loading.
					saveFlag= true;
				}

				AuthInfo info = new AuthInfo();
				info.setUid(uid);
				info.setPassWord(passwd);

				authInfoPool.put(info.getUid(), info);
			}

		} catch (Exception e) {
			if(log.isErrorEnabled()){
				log.error("加载用户信息出错",e);
			}
			FtpException fe = new FtpException("EFS0063",e);
			throw fe;
		} finally {
			if (fr != null) {
				try {
					fr.close();
				} catch (IOException e) {
					if(log.isErrorEnabled()){
						log.error("关闭用户文件失败",e);
					}
					FtpException fe = new FtpException("EFS0015",e);
					throw fe;
				}
			}
		}
		
		// Runs only after the reader has been closed in the finally block, because save replaces
		// the same file.
		if(saveFlag){
			saveFlag = save();
			if(saveFlag&&log.isInfoEnabled()){
				log.info("保存用户信息成功");
			}
		}
		
		if(log.isInfoEnabled()){
			log.info("加载用户认证信息成功");
		}
	}

	/**
	 * 重新装载用户信息
	 * @throws FtpException
	 */
	public static void reload() throws FtpException {

		AuthFactory af = new AuthFactory();
		af.load();
		instance = af;
	}

	/**
	 * 校验用户信息是否合法
	 * @param head 用户请求信息
	 * @return 是否合法
	 */
	public boolean doAuth(FileMsgBean head){
		String uid = head.getUid();
		boolean flag = false;
		// An unknown uid returns false without checking any password.
		if(authInfoPool.containsKey(uid)){
			AuthInfo info = authInfoPool.get(uid);
			flag = info.doAuth(head.getPasswd());
		}
		return flag;
	}

	public boolean save() throws FtpException{
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("UserRoot");
		// The new content goes to a .tmp file first and replaces the user file only after it has
		// been fully written and closed.
		String tmpFileName = authFile+".tmp";
		FileWriter fw = null;
		try {
			for (Iterator<String> itr = authInfoPool.keySet().iterator(); itr.hasNext();) {
				String key = itr.next();
				AuthInfo info = authInfoPool.get(key);
				String uid = info.getUid();
				String passwd = "${3DES}"+(ScrtUtil.encryptEsb(info.getPassWord()));
				Element user = root.addElement("UserInfo");
				user.addElement("Uid").addText(uid);
				user.addElement("Passwd").addText(passwd);
				
			}
			fw = new FileWriter(tmpFileName);
			doc.write(fw);
			
		} catch (Exception e) {
			if(log.isErrorEnabled()){
				log.error("保存用户信息出错",e);
			}
			FtpException fe = new FtpException("EFS0064",e);
			throw fe;
		} finally {
			if (fw != null) {
				try {
					fw.close();
				} catch (IOException e) {
					if(log.isErrorEnabled()){
						log.error("关闭用户文件失败",e);
					}
					FtpException fe = new FtpException("EFS0015",e);
					throw fe;
				}
			}
		}
		File tmpFile = new File(tmpFileName);
		File userFile = new File(authFile);
		// If the user file does not exist, the temp file is left as it is and the user file is not
		// created, yet the method still returns true.
		if(tmpFile.exists()&&userFile.exists()){
			userFile.delete();
			tmpFile.renameTo(userFile);
		}
		return true;
	}
	
	public static String getAuthFile() {
		return authFile;
	}

	public static void setAuthFile(String authFile) {
		AuthFactory.authFile = authFile;
	}
}
