/*
 * Checks a request's user name and password, then its read or write permission on the named file.
 * On success it marks the bean authorized and attaches a DES key when encryption is requested. The
 * same bean is returned as the reply, stamped with this server's name. The file argument is not
 * used.
 */
package com.renribex.esb.ftp.server.cmd;

import com.renribex.esb.ftp.server.auth.AuthFactory;
import com.renribex.esb.ftp.server.config.FtpConfig;
import com.renribex.esb.ftp.server.error.FtpException;
import com.renribex.esb.ftp.server.file.EsbFile;
import com.renribex.esb.ftp.server.file.EsbFileManage;
import com.renribex.esb.ftp.server.msg.FileMsgBean;
import com.renribex.esb.ftp.server.scrt.ScrtUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Title:授权命令</p>
 * <p>Description:对用户请求进行授权检查</p>
 *
 */
public class DoAuth implements IFileCmd {

	private static Log log = LogFactory.getLog(DoAuth.class);

	@Override
	public Object doCommand(FileMsgBean bean, EsbFile file) throws FtpException {

		// 用户名密码验证
		boolean userFlag = AuthFactory.getInstance().doAuth(bean);

		// 验证成功时进行,文件操作授权检查
		if (userFlag) {
			// Stays false for any flag other than 102 (download, read) or 101 (upload, write), so
			// such requests are never authorized here.
			boolean fileFlag = false;
			String fileName = bean.getFileName();
			// 判断是下载文件请求
			if ("102".equals(bean.getFileMsgFlag())) {
				// 判断是否有文件下载权限
				try {
					fileFlag = EsbFileManage.getInstance().isAuthToUser(fileName, bean.getUid(), "R");
				} catch (Exception e) {
					if (log.isErrorEnabled()) {
						log.error(e);
					}
					// A permission lookup failure becomes an FtpException with code EFS0012, so
					// the server name is not set on that path.
					FtpException fe = new FtpException("EFS0012", e);
					throw fe;
				}
			} else if ("101".equals(bean.getFileMsgFlag())) {
				try {
					fileFlag = EsbFileManage.getInstance().isAuthToUser(fileName, bean.getUid(), "W");
				} catch (Exception e) {
					if (log.isErrorEnabled()) {
						log.error(e);
					}
					FtpException fe = new FtpException("EFS0012", e);
					throw fe;
				}
			}
			// 判断是否有文件操作权限
			if (fileFlag) {
				if (log.isInfoEnabled()) {
					log.info("用户授权检查通过");
				}
				// The flag is only ever set to true; a failed check leaves whatever value the bean
				// arrived with, and that value is what gets logged below.
				bean.setAuthFlag(true);
				//是否加密
				if (bean.isScrtFlag()) {
					bean.setDesKey(ScrtUtil.getDesKey());
				}
			} else {
				if (log.isErrorEnabled()) {
					log.error("该用户没有操作该文件的权限");
				}
			}
		} else {
			if (log.isErrorEnabled()) {
				log.error("用户名和密码错误");
			}
		}

		// Runs whether or not authorization passed.
		bean.setServerName(FtpConfig.getInstance().getServName());

		if (log.isInfoEnabled()) {
			log.info("授权检查的结果:" + bean.isAuthFlag());
		}

		return bean;
	}
}
