/*
 * Unpacks a received file, runs an external shell script over the unpacked copy, and re-encodes it
 * into fixed-length records under the original name. doRule runs four steps on the absolute path.
 * zip asks ExecCmd.gdzip to write a .tmp file, specialConv runs the script on it, and
 * contentTransform writes a .tmp.out file from it. renameFile then removes the input and the .tmp
 * file and moves .tmp.out onto the input's name. Each step runs only if the earlier ones returned
 * without an FtpException, which doRule logs and does not rethrow.
 */
package com.renribex.esb.ftp.server.rule.pfmis;

import com.renribex.esb.ftp.server.error.FtpException;
import com.renribex.esb.ftp.server.file.EsbFileManage;
import com.renribex.esb.ftp.server.rule.IFileRule;
import com.renribex.esb.ftp.server.rule.agent.KeyFile;
import com.renribex.esb.ftp.server.rule.uitl.ExecCmd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 2300业务文件解压后经特殊规则处理，再转码为AS400格式。
 */
public class PFMISTransform2300 implements IFileRule {

	private static Log log = LogFactory
					.getLog(PFMISTransform2300.class);
	
	/**
	 * Shared static key; its len sets the record size, and convertToAs400 turns one buffer into
	 * the bytes written out.
	 */
	public static KeyFile keyFile = new KeyFile("aguma.key");

	@Override
	public void doRule(String fileName) {
		try {
			// For input b.dat the chain uses b.dat.tmp and b.dat.tmp.out, the names renameFile
			// expects.
			String absfile = EsbFileManage.getInstance()
					.getFileAbsolutePath(fileName);
			// 调用后台执行解压
			zip(absfile, absfile + ".tmp");
			if (log.isInfoEnabled()) {
				log.info("解压文件结束:" + absfile);
			}
			// 特殊规则处理
			specialConv(absfile + ".tmp");
			if (log.isInfoEnabled()) {
				log.info("转换文件结束:" + absfile + ".tmp");
			}			
			// 转码
			contentTransform(absfile + ".tmp");
			if (log.isInfoEnabled()) {
				log.info("转码文件结束" + absfile + ".tmp" + ".out");
			}			
			renameFile(absfile);
			if (log.isInfoEnabled()) {
				log.info("删除文件成功： " + absfile);
			}
		} catch (FtpException e) {
			if (log.isErrorEnabled()) {
				log.error("2300转换文件出错：" + e);
			}
		}
		return;
	}

	/**
	 * 调用后台执行文件的解压
	 * 
	 * @param zipFile
	 * @param afterZipFile
	 */
	private void zip(String zipFile, String afterZipFile) throws FtpException {
		// Passes false as the third argument, where the compressing rules pass true.
		ExecCmd.gdzip(zipFile, afterZipFile, false);
	}
	
	private void specialConv(String convFile) throws FtpException {
		String shellFile = "sh";
		String args[] = new String[3];
		// The script receives the .tmp path, and contentTransform next reads that same path, so
		// whatever the script leaves in it is what gets encoded.
		args[0] = "/home/esb/esbfile/bin/pfmis/pfmis2300.sh";
		args[1] = convFile;
		if(log.isDebugEnabled()){
			log.debug(shellFile + " " + args[0] + " " + args[1]);
		}
		ExecCmd.exec(shellFile, args);
	}
	/**
	 * 读本地文件,转码为AS400格式并保存
	 * 
	 * @param absfile
	 *            本地文件名
	 * @throws FtpException
	 */
	private void contentTransform(String absfile) throws FtpException {

		FileInputStream fis = null;
		FileOutputStream fos = null;

		try {
			File file = new File(absfile);
			File fileTmp = new File(absfile + ".out");
			if (file.exists()) {
				fis = new FileInputStream(file);
				fos = new FileOutputStream(fileTmp);
				// Each read takes up to keyFile.len + 1 bytes, one more than len, and each buffer
				// is converted as one record.
				byte[] buff = new byte[keyFile.len+1];

				int readLen;
				// Example: with len 99 and a 250-byte file, the reads return 100, 100 and 50, and
				// bytes 50 to 99 of the last buffer are zeroed before conversion.
				while ((readLen = fis.read(buff)) != -1) {
					// 末条记录不足一条记录长度时，清除上条记录留在缓冲区中的字节
					Arrays.fill(buff, readLen, buff.length, (byte) 0);
					// GBK is passed as the charset name, and the converted bytes are written back
					// to back with no separator.
					byte[] data = keyFile.convertToAs400(buff,"GBK");

					fos.write(data);
					fos.flush();
				}
			}

		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error(e);
			}
			// Failures in reading, converting or writing are logged and reported as EFS0015.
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

		// The deletes come first so the converted file can take the input's name; a failed delete
		// reports EFS0016 and a failed rename reports EFS0017.
		File file = new File(fileName + ".tmp.out");
		File tmpfile = new File(fileName + ".tmp");
		File zipFile = new File(fileName);
		// 删除原压缩文件
		if (zipFile.exists()) {
			boolean success = zipFile.delete();
			if (!success) {
				if (log.isErrorEnabled()) {
					log.error("删除文件[" + zipFile + "]出错");
				}
				throw new FtpException("EFS0016");
			}
		}

		// 删除中间处理文件
		if (tmpfile.exists()) {
			boolean success = tmpfile.delete();
			if (!success) {
				if (log.isErrorEnabled()) {
					log.error("删除文件[" + tmpfile + "]出错");
				}
				throw new FtpException("EFS0016");
			}
		}
		// 对转码后的文件进行重命名.
		if (file.exists()) {
			// If no .tmp.out file exists, the method returns normally with both the input and the
			// .tmp file already gone.
			boolean success = file.renameTo(zipFile);

			if (!success) {
				if (log.isErrorEnabled()) {
					log.error("重命名文件[" + file + "]出错");
				}
				throw new FtpException("EFS0017");
			}
		}

	}

}
