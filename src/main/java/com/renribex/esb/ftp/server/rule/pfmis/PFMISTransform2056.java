/*
 * Implements an IFileRule that unpacks a received file and lets two shell scripts adjust the
 * unpacked copy in place. It then converts the fixed-width GBK records to AS400 bytes with the
 * agpdtmpa.key layout and puts the result back under the original name. doRule runs unpack,
 * scripts, conversion and rename in that order on name, name.tmp and name.tmp.out. The layout is
 * loaded once at class initialisation and shared by all calls. An FtpException from any step is
 * logged and swallowed.
 */
package com.renribex.esb.ftp.server.rule.pfmis;

import com.renribex.esb.ftp.server.config.FtpConfig;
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
 * 2056转码规则：解压文件，执行特殊处理脚本后，
 * 按key文件 agpdtmpa.key 将GBK内容转换为AS400格式。
 */
public class PFMISTransform2056 implements IFileRule{
	
	private static Log log = LogFactory.getLog(PFMISTransform2056.class);
	
	/**
	 * If the key file is missing, len and srclen stay at 0, so each read uses a one-byte buffer
	 * and writes empty records.
	 */
	public static KeyFile keyFile = new KeyFile("agpdtmpa.key");
	
	@Override
	public void doRule(String fileName) {

		try {
			
			String absfile = EsbFileManage.getInstance().getFileAbsolutePath(fileName);
		
			zip(absfile,absfile + ".tmp");
			
			if(log.isInfoEnabled()){
				log.info("解压文件结束:" + absfile);
			}
			// Runs between unpacking and conversion because both scripts work on the .tmp file
			// that contentTransform reads.
			specialConv(absfile + ".tmp");
			if(log.isInfoEnabled()){
				log.info("转码文件结束:" + absfile + ".tmp");
			}
			contentTransform(absfile + ".tmp");

			if(log.isInfoEnabled()){
				log.info("转码文件结束:" + absfile + ".tmp");
			}
			
			renameFile(absfile);
				
			if(log.isInfoEnabled()){
				log.info("删除文件成功： " + absfile);
			}
		} 
		catch (FtpException e) {
			
			if(log.isErrorEnabled()){
				log.error("2056转换文件出错：" + e);
			}
		}
	
	}
	
	
	
	private void zip(String zipFile,String afterZipFile) throws FtpException{
		
		ExecCmd.gdzip(zipFile, afterZipFile, false);
		
	}
	
	// 转码前调用外部脚本对文件做特殊处理
	private void specialConv(String convFile) throws FtpException{
		
		String cmd1 = "sh /home/esb/esbfile/bin/pfmis/pfmisChgFileFixure2056.sh " + convFile;
		ExecCmd.exec(cmd1);
		
		// The second script receives the same key file that keyFile was loaded from, followed by
		// the fixed arguments 6 and 0.
		String agentKeyPath = FtpConfig.getInstance().getProp().getProperty("AGENT_KEY_PATH");
		String cmd2 = "sh /home/esb/esbfile/bin/pfmis/pfmisCheckCard2056.sh " + convFile + "  " + agentKeyPath + "/" + "agpdtmpa.key 6 0";
		ExecCmd.exec(cmd2);
	}
	

	
	private void contentTransform(String absfile) throws FtpException{
		
		FileInputStream fis = null;
		FileOutputStream fos = null;
		
		try{
			
			File file =  new File(absfile);
			File fileTmp = new File(absfile + ".out");
			if(file.exists()){
				fis = new FileInputStream(file);
				fos = new FileOutputStream(fileTmp);
				// One record of len bytes plus a single line-end byte per read; only the first len
				// bytes are converted.
				byte[] buff = new byte[keyFile.len + 1];
				
				byte[] data;
				int readLen;
				while((readLen = fis.read(buff)) != -1){
					// 末条记录不足一条记录长度时，清除上条记录留在缓冲区中的字节
					Arrays.fill(buff, readLen, buff.length, (byte) 0);
					// Output records are srclen bytes each, with no separator between them. A
					// missing .tmp file produces no output and no error.
					data = keyFile.convertToAs400(buff, "GBK");
					fos.write(data);
					fos.flush();
				}
				
			}
		} catch(Exception e){

			if(log.isErrorEnabled()){
				log.error(e);
			}
			FtpException fe = new FtpException("EFS0015",e);
			throw fe;
		} finally{

			// An exception thrown while closing replaces any exception already leaving the try
			// block.
			try{
				if(fis != null){
					fis.close();
				}
			} catch(Exception e){

				if(log.isErrorEnabled()){
					log.error(e);
				}
				FtpException fe = new FtpException("EFS0015",e);
				throw fe;
			}

			try{
				if(fos != null){
					fos.close();
				}
			} catch(Exception e){

				if(log.isErrorEnabled()){
					log.error(e);
				}
				FtpException fe = new FtpException("EFS0015",e);
				throw fe;
			}

		}
	}
	
	/**
	 * Deletes the original and the .tmp file before renaming name.tmp.out to the original name.
	 * When no .out file exists, the original is simply gone.
	 */
	private void renameFile(String fileName) throws FtpException{
		
		File file = new File(fileName + ".tmp" + ".out");
		
		File tmpfile = new File(fileName + ".tmp");

		File zipFile = new File(fileName);
		// 删除原来无用文件
		if(zipFile.exists()){
			boolean issucces = zipFile.delete();
			if(!issucces){
				if(log.isErrorEnabled()){
					log.error("删除文件[" + zipFile + "]出错");
				}
				throw new FtpException("EFS0016");
			}
		}
		
		if(tmpfile.exists()){
			boolean issucces = tmpfile.delete();
			if(!issucces){		
				if(log.isErrorEnabled()){
					log.error("删除文件[" + tmpfile + "]出错");
				}
				throw new FtpException("EFS0016");
			}
		}
		
		// 重名临时文件
		if(file.exists()){
			boolean issucces = file.renameTo(zipFile);
			if(!issucces){		
				if(log.isErrorEnabled()){
					log.error("重命名文件[" + file + "]出错");
				}
				throw new FtpException("EFS0017");
			}
		}
	}

}
