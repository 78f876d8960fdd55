/*
 * Converts fixed-length records to text, runs an external shell script over that text, then
 * compresses it back under the original name. doRule first calls contentTransform, which writes a
 * GBK .out file from the input, and then specialConv, which runs the script on that .out file.
 * Next, zip has ExecCmd.gdzip write a .Z file from it, and renameFile removes the input and the
 * .out file and moves the .Z file onto the input's name. A step runs only when the earlier ones
 * returned without an FtpException; doRule logs such an exception and returns normally, leaving
 * whatever files exist at that point.
 */
package com.renribex.esb.ftp.server.rule.pfmis;

import com.renribex.esb.ftp.server.error.FtpException;
import com.renribex.esb.ftp.server.file.EsbFileManage;
import com.renribex.esb.ftp.server.rule.IFileRule;
import com.renribex.esb.ftp.server.rule.agent.KeyFile;
import com.renribex.esb.ftp.server.rule.uitl.ExecCmd;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 2303业务文件先转码，经特殊规则处理后再进行压缩。
 */
public class PFMISTransform2303 implements IFileRule {

	private static Log log = LogFactory
					.getLog(PFMISTransform2303.class);

	/**
	 * Shared across calls, with the same key file name as the 2300 rule; its srclen fixes the
	 * bytes read per record.
	 */
	public static KeyFile keyFile = new KeyFile("aguma.key");

	@Override
	public void doRule(String fileName) {
		try {
			// For input c.dat the steps use c.dat.out and c.dat.Z; renameFile depends on these
			// exact suffixes.
			String absfile = EsbFileManage.getInstance()
					.getFileAbsolutePath(fileName);

			// 转码
			contentTransform(absfile);
			if (log.isInfoEnabled()) {
				log.info("转换文件结束" + absfile);
			}			
			// 特殊规则处理
			specialConv(absfile + ".out");
			if (log.isInfoEnabled()) {
				log.info("特殊规则处理结束" + absfile);
			}
			// 调用后台执行压缩
			zip((absfile + ".out"), absfile + ".Z");
			if (log.isInfoEnabled()) {
				log.info("压缩文件结束" + absfile + ".Z");
			}
			renameFile(absfile);
		} catch (FtpException e) {
			if (log.isErrorEnabled()) {
				log.error("2303转换文件出错：" + e);
			}
		}
		return;
	}

	/**
	 * 调用后台执行文件的压缩
	 * 
	 * @param zipFile
	 * @param afterZipFile
	 */
	private void zip(String zipFile, String afterZipFile) throws FtpException {
		// Passes true as the third argument, the same value the 2059 rule uses for compression.
		ExecCmd.gdzip(zipFile, afterZipFile, true);
	}

	private void specialConv(String convFile) throws FtpException {
		String shellFile = "sh";
		String args[] = new String[3];
        // The script gets the .out path, and zip next reads that same path, so the script's
        // changes to it are what gets compressed.
        args[0] = "/home/esb/esbfile/bin/pfmis/pfmis2303.sh";
		args[1] = convFile;
		ExecCmd.exec(shellFile, args);
	}
	/**
	 * 读AS400格式的文件,转码并保存到本地
	 * 
	 * @param absfile
	 *            本地文件名
	 * @throws FtpException
	 */
	private void contentTransform(String absfile) throws FtpException {

		FileInputStream fis = null;
		BufferedWriter fos = null;

		try {
			File file = new File(absfile);
			File fileTmp = new File(absfile + ".out");
			// A missing input writes no .out file and raises nothing, so the later steps get a
			// path with no file behind it.
			if (file.exists()) {
				fis = new FileInputStream(file);
				fos = new BufferedWriter(new OutputStreamWriter(
								new FileOutputStream(fileTmp), "GBK"));
				String ln = System.getProperty("line.separator");
				byte[] buff = new byte[keyFile.srclen];

				int readLen;
				// Example: with srclen 80 and a 200-byte file, the reads return 80, 80 and 40, and
				// bytes 40 to 79 of the last buffer are zeroed first.
				while ((readLen = fis.read(buff)) != -1) {
					// 末条记录不足一条记录长度时，清除上条记录留在缓冲区中的字节
					Arrays.fill(buff, readLen, buff.length, (byte) 0);
					StringBuffer strBuf = new StringBuffer();
					ArrayList<String> data = keyFile.convertFromAs400(buff);

					Iterator<String> itor = data.iterator();

					while (itor.hasNext()) {
						String content = itor.next();
						// Fields are joined with no separator, unlike the 2059 rule, so fields A
						// and B become the line AB.
						strBuf.append(content);
					}

					fos.write(strBuf.toString());
					// Each record ends with the platform line separator, and the flush pushes each
					// finished line to the file before the next read.
					fos.write(ln);
					fos.flush();
				}
			}

		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error(e);
			}
			// Any error from opening to writing is logged and reported as EFS0015.
			FtpException fe = new FtpException("EFS0015", e);
			throw fe;
		} finally {

			try {
				if (fis != null)
					fis.close();

			} catch (Exception e) {
				if (log.isErrorEnabled()) {
					log.error(e);
				}
				FtpException fe = new FtpException("EFS0015", e);
				throw fe;
			}
			try {
				if (fos != null)
					fos.close();

			} catch (Exception e) {
				if (log.isErrorEnabled()) {
					log.error(e);
				}
				FtpException fe = new FtpException("EFS0015", e);
				throw fe;
			}

		}

		return;
	}

	private void renameFile(String fileName) throws FtpException {

		// The input and the .out file are deleted before the .Z file takes the input's name; every
		// failed delete or rename is logged and reported as EFS0016.
		File tmpfile = new File(fileName + ".out");
		File sourceFile = new File(fileName);
		File zipFile = new File(fileName + ".Z");
		// 如果原文件存在，则删除
		if (sourceFile.exists()) {
			boolean success = sourceFile.delete();
			if (!success) {
				if (log.isErrorEnabled()) {
					log.error("删除文件[" + sourceFile + "]出错");
				}
				throw new FtpException("EFS0016");
			}
		}
		// 如果转码后中间文件存在，则删除
		if (tmpfile.exists()) {
			boolean success = tmpfile.delete();
			if (!success) {
				if (log.isErrorEnabled()) {
					log.error("删除文件[" + tmpfile + "]出错");
				}
				throw new FtpException("EFS0016");
			}
		}
		// 对转码压缩后的文件进行重命名.
		if (zipFile.exists()) {
			// A missing .Z file skips the rename, so the method returns with the input already
			// deleted.
			boolean success = zipFile.renameTo(sourceFile);

			if (!success) {
				if (log.isErrorEnabled()) {
					log.error("重命名文件[" + zipFile + "]出错");
				}
				throw new FtpException("EFS0016");
			}
		}

	}

}
