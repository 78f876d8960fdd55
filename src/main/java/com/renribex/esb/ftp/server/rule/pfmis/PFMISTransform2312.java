/*
 * Converts a PFMIS 2312 file from AS400 records to GBK text lines and repacks it under the same
 * name. doRule decodes absfile into absfile.out with the shared keyFile and runs pfmis2312.sh on
 * that output. It then passes the output to ExecCmd.gdzip to produce absfile.Z. Last, it deletes
 * the source and .out files and renames the .Z file to the original path. Each step relies on the
 * file names fixed by the step before, so their order matters. A failing step throws FtpException,
 * which doRule logs and swallows, leaving later steps unrun and intermediate files on disk.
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
 * 2312文件转换
 */
public class PFMISTransform2312 implements IFileRule{
	
	// 日志对象
	private static Log log = LogFactory.getLog(PFMISTransform2312.class);


	// 密钥文件
	public static KeyFile keyFile = new KeyFile("agsra.key");
	
	/**
	 * 2312文件处理
	 * 1.转码
	 * 2.特殊规则处理
	 * 3.压缩成.Z文件
	 * 4.删除中间文件
	 */
	@Override
	public void doRule(String fileName) {
		
		// Failures end processing here without reaching the caller; only FtpException is caught,
		// and each helper wraps its errors in it.
		try {
			// 文件的绝对路径
			String absfile = EsbFileManage.getInstance().getFileAbsolutePath(fileName);	
			//转码
			contentTransform(absfile);
			if (log.isInfoEnabled()) {
				log.info("转码转换文件结束" + absfile);
			}
			
			//执行特殊规则命令
			specialConv(absfile + ".out");
			if(log.isInfoEnabled()) {
				log.info("特殊规则处理结束" + absfile);
			}
			
			//压缩成.Z
			zip(absfile + ".out", absfile + ".Z");
			if (log.isInfoEnabled()) {
				log.info("压缩文件结束" + absfile + ".Z");
			}
			
			//删除中间文件
			renameFile(absfile);
		} catch (FtpException e) {
			if (log.isErrorEnabled()) {
				log.error("2312转换文件出错：" + e);
			}	
		}
	}
	
	private void zip(String zipFile, String afterZipFile) throws FtpException  {
		// Unlike the 2310 and 3193 rules this passes true, and doRule names the result absfile.Z.
		ExecCmd.gdzip(zipFile,afterZipFile,true);
	}
	
	private void specialConv(String convFile) throws FtpException  {
		String shellFile = "sh";
		// The script path and the .out file become the first two arguments to sh, so the script
		// works on the decoded text rather than the raw input.
		String[] args = new String[3];
		args[0] = "/home/esb/esbfile/bin/pfmis/pfmis2312.sh";
		args[1] = convFile;
		
		ExecCmd.exec(shellFile,args);
	}
	
	private void contentTransform(String absfile) throws FtpException {

		FileInputStream fis = null;
		BufferedWriter fos = null;
		try {
			File file = new File(absfile);
			File fileTmp = new File(absfile + ".out");
			
			if (file.exists()) {
				fis = new FileInputStream(file);
				fos = new BufferedWriter (new OutputStreamWriter(
						new FileOutputStream(fileTmp), "GBK"));
				// Input is read in blocks of keyFile.srclen bytes, and each block becomes exactly
				// one output line.
				byte[] buff = new byte[keyFile.srclen];
				
				StringBuffer strBuf;
				// The separator comes from the JVM's platform, so the same input ends lines with
				// CRLF on Windows and LF on Unix-like systems.
				String ln = System.getProperty("line.separator");
				int readLen;
				while ((readLen = fis.read(buff)) != -1) {
					// 末条记录不足一条记录长度时，清除上条记录留在缓冲区中的字节
					Arrays.fill(buff, readLen, buff.length, (byte) 0);
					strBuf = new StringBuffer();
					// convertFromAs400 returns the decoded record as a list of strings, which are
					// joined in order; pieces "A01", "  " and "123" become the line "A01  123".
					ArrayList<String> data = keyFile.convertFromAs400(buff);
					
					Iterator<String>  itor = data.iterator();
					while (itor.hasNext()) {
						String content = itor.next();
						strBuf.append(content);
					}
					// The writer encodes the text as GBK as it writes, and the flush after each
					// line pushes every record to disk as it is produced.
					fos.write(strBuf.toString());
					fos.write(ln);
					fos.flush();
				}
			}
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error(e);
			}
			// Opening, reading, decoding and writing errors all surface as EFS0015 with the
			// original cause.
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
		
		File tmpfile = new File(fileName + ".out");
		File sourceFile = new File(fileName);
		File zipFile = new File(fileName + ".Z");
		
		// The source and .out files are removed first so the .Z file can take the source's name.
		// Every failure in this method, including the rename below, is reported as EFS0016.
		if (sourceFile.exists() && ! sourceFile.delete()) {
			if (log.isErrorEnabled()) {
				log.error("删除文件[" + sourceFile + "]出错");
			}
			
			throw new FtpException("EFS0016");
		}
		
		if (tmpfile.exists() && !tmpfile.delete()) {
			if (log.isErrorEnabled()) {
				log.error("删除文件[" + tmpfile + "]出错");
			}
			
			throw new FtpException("EFS0016");
		}
		
		if (zipFile.exists() && !zipFile.renameTo(sourceFile)) {
			if (log.isErrorEnabled()) {
				log.error("重命名文件[" + zipFile + "]出错");
			}
			
			throw new FtpException("EFS0016");
		}
	}
}
