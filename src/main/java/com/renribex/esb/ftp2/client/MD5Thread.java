/*
 * Computes a file's MD5 as a hex string, running as a Runnable on its own thread. SA mode
 * delegates the hashing to SAHelper. flag stays 0 while running, becomes 2 when md5 is set and 1
 * on failure. The fields are plain, so the reader sees whatever is set at the time it checks.
 */
package com.renribex.esb.ftp2.client;

import com.renribex.esb.ftp.common.helper.SAHelper;

import java.io.FileInputStream;

import org.apache.commons.codec.digest.DigestUtils;

public class MD5Thread implements Runnable{
	private String name = null;
	private String md5 = null;
	private int flag = 0;
	
	private FtpClientConfig config = null;
	
	public MD5Thread(String name,FtpClientConfig config) {
		this.name = name; 
		this.config = config;
	}
	@Override
	public void run() {
		if(FtpClientConfig.isUseSA()){
			try {
				md5 = SAHelper.getMd5(name, config.getLocalNode());
				flag = 2;
			} catch (Exception e1) {
				flag = 1;
			}
		}else{
           try (FileInputStream in = new FileInputStream(name)) {
        	   md5 = DigestUtils.md5Hex(in);  
        	   flag = 2;	
           } catch (Exception e) {
        	   flag = 1;
        	}
		}
	}
	public int getFlag(){
		return flag;
	}
	public String getMD5(){
		return md5;
	}
}
