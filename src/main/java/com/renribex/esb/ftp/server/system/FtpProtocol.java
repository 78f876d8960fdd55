/*
 * Exchanges one file with a target system over FTP using Apache Commons Net, taking the host,
 * port, user, password and remote directory from SystemInfo. upload and download share transfer,
 * which connects and logs in, switches to passive binary mode and the configured directory, copies
 * in one direction, then disconnects. Every failure surfaces as EFS0019, either with the server
 * reply text or wrapping the cause.
 */
package com.renribex.esb.ftp.server.system;

import com.renribex.esb.ftp.server.error.FtpException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * <p>Title:FTP协议</p>
 * <p>Description:通过FTP(Apache Commons Net)与目标系统交换文件</p>
 */
public class FtpProtocol implements IProtocol {

	private static Log log = LogFactory.getLog(FtpProtocol.class);

	private SystemInfo info;

	private String localFileName;

	private String remoteFileName;

	public FtpProtocol(SystemInfo info, String localFileName, String remoteFileName) {
		this.info = info;
		this.localFileName = localFileName;
		this.remoteFileName = remoteFileName;
	}

	private FTPClient connect() throws Exception {
		FTPClient ftp = new FTPClient();
		ftp.connect(info.getIp(), info.getPort());
		// The connect reply is checked before login. On either failure the reply text is captured
		// first so it can go into the exception message.
		if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()) || !ftp.login(info.getUser(), info.getPasswd())) {
			String reply = ftp.getReplyString();
			ftp.disconnect();
			throw new FtpException("EFS0019", "登录目标系统失败:" + reply);
		}
		// Passive mode makes the client open the data connections. It is set after login and
		// before any transfer.
		ftp.enterLocalPassiveMode();
		// Binary type keeps the bytes unchanged; the ASCII default can rewrite line endings.
		ftp.setFileType(FTP.BINARY_FILE_TYPE);
		// A null path stays in the login directory.
		if (info.getPath() != null && !ftp.changeWorkingDirectory(info.getPath())) {
			ftp.disconnect();
			throw new FtpException("EFS0019", "目标系统目录不存在:" + info.getPath());
		}
		return ftp;
	}

	private void transfer(boolean upload) throws FtpException {
		FTPClient ftp = null;
		try {
			ftp = connect();
			boolean ok;
			if (upload) {
				try (InputStream in = new FileInputStream(localFileName)) {
					ok = ftp.storeFile(remoteFileName, in);
				}
			} else {
				// Missing local directories are created. The stream truncates any existing local
				// file before the retrieve starts.
				new File(localFileName).getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(localFileName)) {
					ok = ftp.retrieveFile(remoteFileName, out);
				}
				if (!ok) {
					// A failed retrieve deletes the partial local copy.
					new File(localFileName).delete();
				}
			}
			if (!ok) {
				throw new FtpException("EFS0019", ftp.getReplyString());
			}
			if (log.isInfoEnabled()) {
				log.info((upload ? "上传" : "下载") + "目标系统[" + info.getSysName() + "]文件[" + remoteFileName + "]成功");
			}
		} catch (FtpException e) {
			throw e;
		} catch (Exception e) {
			throw new FtpException("EFS0019", e);
		} finally {
			// Disconnect errors are only logged, so they never replace the transfer's own outcome.
			if (ftp != null && ftp.isConnected()) {
				try {
					ftp.disconnect();
				} catch (Exception e) {
					log.warn("断开目标系统连接出错", e);
				}
			}
		}
	}

	@Override
	public void upload() throws FtpException {
		transfer(true);
	}

	@Override
	public void download() throws FtpException {
		transfer(false);
	}
}
