/*
 * Represents one file under the server's file root and moves it in pieces. Construction resolves
 * the request name to an absolute path through EsbFileManage. For names ending in "@" plus the
 * configured remote server name, it first copies the file from that remote server. Downloads call
 * openForRead, then call read repeatedly until the bean is marked last. Uploads call openForWrite,
 * then write for each piece, then finish, which checks the MD5, renames the .tmp file into place
 * and runs the upload rules.
 */
package com.renribex.esb.ftp.server.file;

import com.renribex.esb.ftp.common.scrt.Md5Alg;
import com.renribex.esb.ftp.server.config.FtpConfig;
import com.renribex.esb.ftp.server.error.FtpException;
import com.renribex.esb.ftp.server.msg.FileMsgBean;
import com.renribex.esb.ftp.server.rule.EsbRuleManage;
import com.renribex.esb.ftp.server.socket.FtpConnector;
import com.renribex.esb.ftp.utils.MD5Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Title:服务器端文件</p>
 * <p>Description:按分片读写文件根目录下的文件(分片的加解密由通讯连接完成)。上传先写入临时文件(.tmp)，最后一个分片到达且MD5一致后改为正式文件名；
 * 文件名以"@对端服务名"结尾时，先从对端文件服务器取得该文件</p>
 */
public class EsbFile {

	private static Log log = LogFactory.getLog(EsbFile.class);

	/** 请求中的文件名 */
	private String fileName;

	/** 重命名后的文件名 */
	private String newFileName;

	/** 本地绝对路径 */
	private String absPath;

	/**
	 * A non-null handle means openForRead has already run and close has not yet run.
	 */
	private RandomAccessFile in = null;

	private OutputStream out = null;

	/**
	 * Running MD5 of every byte written since openForWrite. Both write and finish need
	 * openForWrite to have set it.
	 */
	private Md5Alg digest = null;

	/** 上传的用户及其地址 */
	private String uid = null;

	private String clientIp = null;

	/**
	 * @param fileName 文件名
	 * @param type 1:服务器端文件
	 */
	public EsbFile(String fileName, int type) throws FtpException {
		this.fileName = fileName;
		// If remoteServName is not configured, string concatenation makes the suffix "@null".
		String suffix = "@" + FtpConfig.getInstance().getRemoteServName();
		if (fileName.endsWith(suffix)) {
			// Example: with remoteServName B, the name data/a.txt@B is stored locally as
			// data/a.txt and fetched from server B first.
			String localName = fileName.substring(0, fileName.length() - suffix.length());
			this.absPath = EsbFileManage.getInstance().getFileAbsolutePath(localName);
			fetchFromRemote(localName);
		} else {
			this.absPath = EsbFileManage.getInstance().getFileAbsolutePath(fileName);
		}
	}

	/**
	 * @param fileName 原文件名
	 * @param newFileName 新文件名
	 * @param type 1:服务器端文件
	 */
	public EsbFile(String fileName, String newFileName, int type) throws FtpException {
		// A rename request also runs the remote fetch when the old name carries the remote suffix.
		this(fileName, type);
		this.newFileName = newFileName;
	}

	/**
	 * 从对端文件服务器下载文件到本地
	 */
	private void fetchFromRemote(String localName) throws FtpException {
		FtpConfig cfg = FtpConfig.getInstance();
		if (log.isInfoEnabled()) {
			log.info("从对端文件服务器[" + cfg.getRemoteServIP() + "]获取文件[" + localName + "]");
		}
		// The remote copy goes to the .tmp name first, so the real file is replaced only after
		// every piece arrives.
		File tmp = new File(absPath + ".tmp");
		// absPath always contains a separator, so the parent path exists; this call creates any
		// missing directories under the root.
		tmp.getParentFile().mkdirs();
		FtpConnector conn = null;
		try (OutputStream os = new FileOutputStream(tmp)) {
			conn = new FtpConnector(cfg.getRemoteServIP(), cfg.getRemoteServPort());
			FileMsgBean bean = new FileMsgBean();
			// Each pass sends a 202 request for the same name and reads one head and one body,
			// stopping when the remote marks the last piece. Any flag other than 000000 aborts
			// with EFS0020 carrying the remote code and message.
			do {
				bean.setFileMsgFlag("202");
				bean.setFileName(localName);
				conn.writeHead(bean);
				conn.readHead(bean);
				if (!"000000".equals(bean.getFileMsgFlag())) {
					throw new FtpException("EFS0020", bean.getFileMsgFlag() + "-" + bean.getFileRetMsg());
				}
				conn.readCont(bean);
				os.write(bean.getFileCont());
			} while (!bean.isLastPiece());
		} catch (FtpException e) {
			throw e;
		} catch (com.renribex.esb.ftp.common.error.FtpException e) {
			throw new FtpException("EFS0020", e);
		} catch (IOException e) {
			throw new FtpException("EFS0020", e);
		} finally {
			if (conn != null) {
				conn.close();
			}
		}
		// Reached only when the loop ends normally, so only a complete copy replaces the real
		// file.
		tmpToFile(tmp);
	}

	/** 临时文件改为正式文件名 */
	private void tmpToFile(File tmp) throws FtpException {
		File file = new File(absPath);
		// The existing file is removed first because File.renameTo onto an existing target is
		// platform-dependent. The delete result is ignored, and only a failed rename becomes
		// EFS0017.
		file.delete();
		if (!tmp.renameTo(file)) {
			throw new FtpException("EFS0017");
		}
	}

	public long getSize() {
		return new File(absPath).length();
	}

	/**
	 * 打开文件准备读取，已打开时不再重复打开
	 * @param offset 起始位置
	 */
	public void openForRead(long offset) throws FtpException {
		// Repeated calls keep the first handle and ignore the new offset.
		if (in != null) {
			return;
		}
		File file = new File(absPath);
		// Both directories and missing paths give EFS0012.
		if (!file.isFile()) {
			throw new FtpException("EFS0012");
		}
		try {
			in = new RandomAccessFile(file, "r");
			in.seek(offset);
		} catch (IOException e) {
			throw new FtpException("EFS0015", e);
		}
	}

	/**
	 * 读取下一个分片，读到文件末尾时置最后分片标志并给出整个文件的MD5
	 */
	public void read(FileMsgBean bean) throws FtpException {
		try {
			// The piece size is the smaller of pieceNum and the bytes left. Example: pieceNum 4096
			// on a 10000-byte file gives 4096, 4096, then 1808. An empty file yields one
			// zero-length piece, which is marked last.
			byte[] buf = new byte[(int) Math.min(FtpConfig.getInstance().getPieceNum(), in.length() - in.getFilePointer())];
			in.readFully(buf);
			bean.setFileCont(buf);
			bean.setLastPiece(in.getFilePointer() >= in.length());
			if (bean.isLastPiece()) {
				// The MD5 is taken over the whole file on disk, once, when the last piece is read.
				bean.setMd5(MD5Util.md5(new File(absPath)));
			}
		} catch (IOException e) {
			throw new FtpException("EFS0015", e);
		}
	}

	/**
	 * 打开临时文件准备写入
	 */
	public void openForWrite() throws FtpException {
		try {
			// A new FileOutputStream truncates any earlier .tmp file, so a restarted upload starts
			// from zero.
			File tmp = new File(absPath + ".tmp");
			tmp.getParentFile().mkdirs();
			out = new FileOutputStream(tmp);
			// The digest restarts together with the file, so it covers exactly the bytes of this
			// upload.
			digest = new Md5Alg();
		} catch (IOException e) {
			throw new FtpException("EFS0015", e);
		}
	}

	/**
	 * 记下首个分片请求中的用户及其地址
	 */
	public void setFileProperties(FileMsgBean bean) {
		this.uid = bean.getUid();
		this.clientIp = bean.getClientIp();
	}

	/**
	 * 写入一个分片
	 */
	public void write(FileMsgBean bean) throws FtpException {
		byte[] data = bean.getFileCont();
		try {
			out.write(data);
			// Pieces feed the digest in arrival order, the same order they are written to disk.
			digest.update(data, 0, data.length);
		} catch (IOException e) {
			throw new FtpException("EFS0015", e);
		}
	}

	/**
	 * 最后一个分片写入后校验MD5，一致时把临时文件改为正式文件名
	 * @param md5 客户端给出的文件MD5
	 */
	public void finish(String md5) throws FtpException {
		// Closing flushes the .tmp stream before it is renamed. The digest is kept for the check
		// below.
		close();
		File tmp = new File(absPath + ".tmp");
		String localMd5 = digest.digestAndString();
		// A null client MD5 counts as a mismatch, and hex letter case is ignored. On mismatch only
		// the .tmp file is deleted, and any existing real file is left as it was.
		if (!localMd5.equalsIgnoreCase(md5)) {
			tmp.delete();
			if (log.isErrorEnabled()) {
				log.error("文件[" + fileName + "]MD5校验失败，本地[" + localMd5 + "]，客户端[" + md5 + "]");
			}
			throw new FtpException("EFS0013");
		}
		// The rename happens before the rules run, so rules only follow an upload whose MD5
		// matched.
		tmpToFile(tmp);
		if (log.isInfoEnabled()) {
			log.info("文件[" + fileName + "]接收完成，用户[" + uid + "]，地址[" + clientIp + "]");
		}
		// 上传完成：此处调用文件规则
		EsbRuleManage.getInstance().doRule(fileName);
	}

	/**
	 * 重命名文件
	 */
	public void renameFile() throws FtpException {
		File file = new File(absPath);
		if (!file.isFile()) {
			throw new FtpException("EFS0012");
		}
		// The new name goes through the same root check, so a target outside the file root fails
		// with EFS0012 before anything moves.
		File newFile = new File(EsbFileManage.getInstance().getFileAbsolutePath(newFileName));
		newFile.getParentFile().mkdirs();
		// Unlike tmpToFile, an existing target is not deleted first, so whether it gets replaced
		// depends on the platform's renameTo.
		if (!file.renameTo(newFile)) {
			throw new FtpException("EFS0017");
		}
	}

	/**
	 * 删除文件及其临时文件
	 */
	public void delete() throws FtpException {
		// Handles are closed first so this instance holds no stream on the file while it is
		// removed.
		close();
		new File(absPath + ".tmp").delete();
		File file = new File(absPath);
		// A missing file is not an error; only a failed delete of an existing file throws.
		if (file.exists() && !file.delete()) {
			throw new FtpException("EFS0016");
		}
	}

	/**
	 * Each handle is nulled after closing, so repeated calls are harmless and openForRead can open
	 * the file again.
	 */
	public void close() throws FtpException {
		try {
			if (in != null) {
				in.close();
				in = null;
			}
			if (out != null) {
				out.close();
				out = null;
			}
		} catch (IOException e) {
			throw new FtpException("EFS0015", e);
		}
	}
}
