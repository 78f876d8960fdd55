/*
 * Turns a received PFMIS 2310 file into AS400-format bytes under its original name. doRule runs
 * four steps. It passes the file to ExecCmd.gdzip to produce absfile.tmp and runs pfmis2310.sh on
 * that file. It then converts the file block by block with the shared keyFile into
 * absfile.tmp.out. Finally it deletes the original and the .tmp file and renames the output to the
 * original path. Each step finds its input by a fixed suffix on the same absolute path, so the
 * order cannot change. Any FtpException stops the remaining steps and is only logged, so the
 * caller never sees the failure and intermediate files stay on disk.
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
 * 2310文件转换
 */
public class PFMISTransform2310 implements IFileRule {
	
	// 日志对象
	private static Log log = LogFactory.getLog(PFMISTransform2310.class);

	// 密钥文件
	public static KeyFile keyFile = new KeyFile("agsma.key");
	
	/**
	 * 2310文件处理
	 * 1.解压压缩文件
	 * 2.执行特殊规则命令
	 * 3.转码
	 * 4.删除中间文件
	 */
	@Override
	public void doRule(String fileName){
		
		// Only FtpException is caught here; every helper wraps its own errors in it, so one
		// failing step skips all later steps.
		try {
			//压缩文件的绝对路径
			String absfile = EsbFileManage.getInstance().getFileAbsolutePath(fileName);
			
			//1.解压压缩文件
			zip(absfile, absfile + ".tmp");
			if (log.isInfoEnabled()) {
				log.info("解压文件结束:" + absfile);
			}
			
			//2. 执行特殊规则命令
			specialConv(absfile + ".tmp");
			if(log.isInfoEnabled()) {
				log.info("特殊规则转换结束:" + absfile + ".tmp");
			}
			
			//3.转码
			contentTransform (absfile + ".tmp");
			if (log.isInfoEnabled()) {
				log.info("转码文件结束" + absfile + ".tmp.out");
			}
			
			//4.删除中间文件，原zip文件和临时文件
			renameFile(absfile);
			if (log.isInfoEnabled()) {
				log.info("删除文件成功： " + absfile);
			}	
		} catch (FtpException e) {
			if (log.isErrorEnabled()) {
				log.error("2310转换文件出错：" + e);
			}	
		}
	}
	
	/**
	 * The flag passed here is false, while the 2312 rule passes true when it builds its .Z file;
	 * doRule fixes the output name as the input path plus .tmp.
	 */
	private void zip(String zipFile,String afterZipFile) throws FtpException {
		ExecCmd.gdzip(zipFile,afterZipFile,false);
	}
	
	private void  specialConv(String convFile) throws FtpException  {
		
		//执行特殊规则脚本
		String shellFile = "sh";
		// sh receives the script path as its first argument and the file to rewrite as its second,
		// so the script edits the .tmp file in place before conversion.
		String[] args = new String[3];
		args[0] = "/home/esb/esbfile/bin/pfmis/pfmis2310.sh";
		args[1] = convFile;
		
		ExecCmd.exec(shellFile,args);
	}
	
	private void contentTransform(String absfile) throws FtpException {
		
		FileInputStream fis = null;
		FileOutputStream fos = null;
		
		try {
			File file = new File(absfile);
			File fileTmp = new File(absfile + ".out");
			
			if (file.exists()) {
				fis = new FileInputStream(file);
				fos = new FileOutputStream(fileTmp);
				// Each read takes up to keyFile.len + 1 bytes; for a len of 100, every
				// convertToAs400 call gets a 101-byte buffer.
				byte[] buff = new byte[keyFile.len + 1];
				byte[] data = null;
				
				int readLen;
				// With a 101-byte buffer and a 250-byte file, reads return 101, 101 and 48, and
				// the fill below zeroes indexes 48 to 100 before the last conversion.
				while ((readLen = fis.read(buff)) != -1) {
					// 末条记录不足一条记录长度时，清除上条记录留在缓冲区中的字节
					Arrays.fill(buff, readLen, buff.length, (byte) 0);
					// The whole buffer, padding included, is converted as GBK text, then written
					// and flushed at once, so the output grows by one converted block per read. If
					// the input is absent, no output file is created.
					data = keyFile.convertToAs400(buff, "GBK");
					fos.write(data);
					fos.flush();
				}
			}
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error(e);
			}
			// Failures in opening, reading, converting or writing are all reported under code
			// EFS0015 with the cause attached.
			FtpException fe = new FtpException("EFS0015", e);
			throw fe;
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (Exception e) {
				if (log.isErrorEnabled()) {
					log.error(e);
				}
				FtpException fe = new FtpException("EFS0015", e);
				throw fe;
			}
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (Exception e) {
				if (log.isErrorEnabled()) {
					log.error(e);
				}
				FtpException fe = new FtpException("EFS0015", e);
				throw fe;
			}
		}
	}
	
	private void renameFile(String fileName) throws FtpException {
		
		File file = new File(fileName + ".tmp.out");
		File tmpfile = new File(fileName + ".tmp");
		File zipFile = new File(fileName);
		
		// The original is deleted before the rename because File.renameTo can fail when the target
		// already exists; a failed delete stops with EFS0016 and leaves the .tmp and .tmp.out
		// files behind.
		if (zipFile.exists() && ! zipFile.delete()) {
			if (log.isErrorEnabled()) {
				log.error("删除文件[" + zipFile + "]出错");
			}
			
			throw new FtpException("EFS0016");
		}
		
		if (tmpfile.exists() && !tmpfile.delete()) {
			if (log.isErrorEnabled()) {
				log.error("删除文件[" + tmpfile + "]出错");
			}
			
			throw new FtpException("EFS0016");
		}
		
		// Only a failed rename reports EFS0017; if the .tmp.out file does not exist, this step
		// does nothing.
		if (file.exists() && !file.renameTo(zipFile)) {
			if (log.isErrorEnabled()) {
				log.error("重命名文件[" + file + "]出错");
			}
			
			throw new FtpException("EFS0017");
		}
	}
}
