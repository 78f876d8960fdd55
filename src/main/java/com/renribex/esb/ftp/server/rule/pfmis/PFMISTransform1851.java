/*
 * Implements an IFileRule that unpacks a received file with ExecCmd.gdzip, converts its
 * fixed-width GBK records to AS400 bytes with one of four KeyFile layouts, and puts the result
 * back under the original name. doRule runs the steps in order on name, name.tmp and name.tmp.out.
 * The layout is chosen by a code contained in the path. The four layouts are loaded once when the
 * class initialises and are shared by every call. An FtpException from any step is logged and not
 * rethrown, so the caller receives no failure signal.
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
 * 1851转码规则：解压文件后，按key文件将GBK内容转换为AS400格式。
 * key转换文件按文件名选择，对应关系规则：
 * 文件名中包含<br>
 * CWSPA --> la1851t1.key<br>
 * XNSZA --> la1851t2.key<br>
 * CWBZA --> la1851t3.key<br>
 * CWXBA --> la1851t4.key
 */
public class PFMISTransform1851 implements IFileRule{
	
	private static Log log = LogFactory.getLog(PFMISTransform1851.class);
	
	/**
	 * Array order must match the indexes returned by checkIndex.
	 */
	public static KeyFile[] keyFile = {
										new KeyFile("la1851t1.key"),
										new KeyFile("la1851t2.key"),
										new KeyFile("la1851t3.key"),
										new KeyFile("la1851t4.key")
									  };
	
	@Override
	public void doRule(String fileName) {
		
		try {
			
			String absfile = EsbFileManage.getInstance().getFileAbsolutePath(fileName);
		
			// The unpacked copy goes to name.tmp, and the original stays until renameFile removes
			// it.
			zip(absfile,absfile + ".tmp");
			
			if(log.isInfoEnabled()){
				log.info("解压文件结束:" + absfile);
			}

			contentTransform(absfile + ".tmp");

			if(log.isInfoEnabled()){
				log.info("转码文件结束:" + absfile + ".tmp");
			}
			
			// Reached only if both earlier steps succeed, so a failed conversion leaves the
			// original and the .tmp file in place.
			renameFile(absfile);
				
			if(log.isInfoEnabled()){
				log.info("删除文件成功： " + absfile);
			}
		} 
		catch (FtpException e) {
			
			if(log.isErrorEnabled()){
				log.error("1851转换文件出错：" + e);
			}
		}
	}
	
	
	private void zip(String zipFile,String afterZipFile) throws FtpException{
		
		ExecCmd.gdzip(zipFile, afterZipFile, false);
		
	}
	

	private void contentTransform(String absfile) throws FtpException{
		
		// Matched against the whole path, directories included. An unmatched name stops with
		// EFS0041 before any output file is opened.
		int keyIndex = checkIndex(absfile);
		
		if(keyIndex == -1){
			if(log.isErrorEnabled()){
				log.error(absfile + "找不到对应的key进行转换");
			}
			FtpException fe = new FtpException("EFS0041");
			throw fe;
		}
		
		if(log.isDebugEnabled()){
			log.debug("keyfileIndex===" + keyIndex);
		}
		
		FileInputStream fis = null;
		FileOutputStream fos = null;
		
		try{
			
			File file =  new File(absfile);
			File fileTmp = new File(absfile + ".out");
			if(file.exists()){
				fis = new FileInputStream(file);
				fos = new FileOutputStream(fileTmp);
				// Each read takes one record of len bytes plus a two-byte line end. convertToAs400
				// consumes only the first len bytes, so the line end is dropped.
				byte[] buff = new byte[keyFile[keyIndex].len + 2]; // 2 包含 /r/n
				
				byte[] data;
				int readLen;
				while((readLen = fis.read(buff)) != -1){
					// 末条记录不足一条记录长度时，清除上条记录留在缓冲区中的字节
					Arrays.fill(buff, readLen, buff.length, (byte) 0);
					// Each record becomes srclen bytes written back to back with no separator. If
					// the .tmp file does not exist, nothing is written and no error is raised.
					data = keyFile[keyIndex].convertToAs400(buff, "GBK");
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
	 * Codes are checked in this order, so a path containing more than one code uses the first one
	 * listed.
	 */
	private int checkIndex(String filename){
		
		int index = -1;
		
		if(filename.contains("CWSPA")){
			index = 0;
		}else if(filename.contains("XNSZA")){
			index = 1;
		}else if(filename.contains("CWBZA")){
			index = 2;
		}else if(filename.contains("CWXBA")){
			index = 3;
		}
		
		return index;
	}
	
	/**
	 * Deletes the original and the .tmp file before renaming name.tmp.out to the original name, so
	 * the rename target is free. When no .out file exists, the original is simply gone.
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
