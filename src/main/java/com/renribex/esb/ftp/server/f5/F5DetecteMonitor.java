/*
 * Stores and reads the status the server reports to the load balancer's health probe. The status
 * is kept as an F5Status entry in an XML properties file at the configured path. setF5Status
 * writes that value. judgeF5Status reloads the file only when its modification time differs from
 * the cached one, and otherwise answers from F5Status. Any failure while loading the file reports
 * false.
 */
package com.renribex.esb.ftp.server.f5;

import com.renribex.esb.ftp.server.config.FtpConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * Title:文件服务器F5探测状态监控
 * </p>
 * <p>
 * Description:ESB向文件服务器硬件负载发出的探测请求,本类对上述请求进行应答
 * </p>
 * 
 */
public class F5DetecteMonitor {

	
	private static Log log = LogFactory.getLog(F5DetecteMonitor.class);
	
	// 缓存文件时间,以便加速比较
	private static long last_modfy_time = 0;

	
	
	public static void setF5Status(String detect){
		
		try {
		  Boolean.valueOf(detect);
		}catch(Exception e){
			if(log.isErrorEnabled()){
				log.error("设定值错误，默认为[false]");
			}
		    detect = "false";
		}
	
		
		FileOutputStream fo = null;
		try{
			File cfgFile = new File(FtpConfig.getInstance().getF5Path());
			fo = new FileOutputStream(cfgFile);
			Properties prop = new Properties();	
			// The text is stored as given. When read back, anything other than true (case ignored)
			// counts as false.
			prop.setProperty("F5Status", detect);
			
			//写入配置文件
			String comm = "\n" +
			"ESB文件传输系统配置文件 \n" + 
			"标示探测请求返回的状态值   true: 正常运行；false：隔离\n ";
			// The stream is closed in finally, even if writing fails.
			prop.storeToXML(fo, comm);
		}catch(Exception e){
			if(log.isErrorEnabled()){
				log.error("保存配置文件发生异常",e);
			}
		}
		finally{
			try {
				if(fo != null){
					fo.close();
				}
			} catch (IOException e) {
				if(log.isErrorEnabled()){
					log.error("关闭配置文件出错",e);
				}
			}
		}
	}

	
	private static boolean getStatus(){

		boolean status = false;

		FileInputStream fi = null;
		try{	
			File cfgFile = new File(FtpConfig.getInstance().getF5Path());
			fi = new FileInputStream(cfgFile);
			Properties prop = new Properties();
			prop.loadFromXML(fi);
			// A missing F5Status key makes toString fail here, and the catch then returns false.
			String f5status = prop.getProperty("F5Status").toString();
			if(log.isInfoEnabled()){
				log.info("当前文件服务器F5状态[" + f5status + "]");
			}

			// Trimming lets a value such as " TRUE " read as true.
			status = Boolean.valueOf(f5status.trim());;
			
		}catch(Exception e){
			if(log.isErrorEnabled()){
				log.error("加载配置文件出错",e);
			}
			
			status = false;
			
		}
		finally{ 
			try {
				if(fi != null){
					fi.close();
				}
			} catch (IOException e) {
				if(log.isErrorEnabled()){
					log.error("关闭配置文件出错",e);
				}
			}

		}
		
		return status;
	}
	
	
	/**
	 * 判断F5的探测状态
	 * 
	 * @return
	 */
	public static boolean judgeF5Status() {
		
		boolean status = false;
		
		//从文件服务器配置文件中加载 F5状态
		File file = new File(FtpConfig.getInstance().getF5Path());
		// 对当前文件时间进行比较
		if (file.exists() && file.lastModified() == last_modfy_time) {
			// 相等说明文件没有发生修改，不用再次加载，从缓存中获取F5状态
			status =  F5Status.getInstance().isRunning();
		} else {
			// 记住文件时间，下次用来进行比较
			last_modfy_time = file.lastModified();
			
			// A missing file gives a modification time of 0, which is cached. Loading then fails,
			// so every call while the file is absent reloads and returns false.
			status = getStatus();
		}

		return status;
	}

}
