/*
 * Runs one FtpPut upload on its own thread and reports the outcome through an FtpBack callback
 * instead of a return value. run first rejects transaction codes shorter than seven characters. It
 * then picks an FtpPut overload from the method name and the FtpParam timeout, delete flag and row
 * count. A bad code, an unknown method name or an FtpException or IOException from the upload goes
 * to exceptionCaught and ends the thread; only a completed upload reaches StringResult with the
 * returned path. A run never calls both callbacks.
 */
package com.renribex.esc.ftp.client.upload;

import com.renribex.esb.ftp.common.error.FtpException;
import com.renribex.esc.ftp.client.ftp.FtpBack;
import com.renribex.esc.ftp.client.ftp.FtpParam;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description 异步文件传输方法
 */
public class FtpPutAsync extends Thread {
	private static final Logger log = LoggerFactory.getLogger(FtpPutAsync.class);
	private FtpBack ftpBack;
	private FtpPut ftpPut;
	/**
	 * Holds the name of the FtpPut method to call; only "doPutFile" and "doPutFileRows" are
	 * recognised, compared case-sensitively.
	 */
	private String FtpMethods;
	private FtpParam ftpParam;

	public FtpPutAsync(FtpBack ftpBack, FtpPut ftpPut, String FtpMethods, FtpParam ftpParam) {
		this.ftpParam = ftpParam;
		this.ftpBack = ftpBack;
		this.ftpPut = ftpPut;
		this.FtpMethods = FtpMethods;
	}

	@Override
	public void run() {
		String filePath = "";
		// 交易码校验
		log.debug("异步传输代码校验");
		// A code of six characters or fewer is reported as FTSE3015 and no upload is attempted.
		if (ftpPut.getTranCode().length() < 7) {
			log.error("异步传输代码{}不符合规范", ftpPut.getTranCode());
			ftpBack.exceptionCaught(new FtpException("FTSE3015", "异步传输代码不符合规范" + ftpPut.getTranCode()));
		} else {
			// 文件传输
			if (FtpMethods.equals("doPutFile")) {
				// 根据参数调用具体文件传输方法
				// 无超时时间、无校验行数
				if (ftpParam.getTimeout() == 0) {
					log.debug("开始异步文件上传");
					try {
						filePath = ftpPut.doPutFile();
					} catch (FtpException e) {
						ftpBack.exceptionCaught(e);
						return;
					} catch (IOException e) {
						ftpBack.exceptionCaught(e);
						return;
					}
					// 存在超时时间、无校验行数
				} else if (ftpParam.getTimeout() != 0 && ftpParam.isDeleFlag() == false) {
					log.debug("开始异步文件上传,配置超时时间为{}", ftpParam.getTimeout());
					try {
						filePath = ftpPut.doPutFile(ftpParam.getTimeout());
					} catch (FtpException e) {
						ftpBack.exceptionCaught(e);
						return;
					} catch (IOException e) {
						ftpBack.exceptionCaught(e);
						return;
					}
				} else {
					// 存在超时时间、删除标志
					log.debug("开始异步文件上传，配置超时时间为{}，上传后删除本地文件", ftpParam.getTimeout());
					try {
						filePath = ftpPut.doPutFile(ftpParam.getTimeout(), ftpParam.isDeleFlag());
					} catch (FtpException e) {
						ftpBack.exceptionCaught(e);
						return;
					} catch (IOException e) {
						ftpBack.exceptionCaught(e);
						return;
					}
				}
			} else if (FtpMethods.equals("doPutFileRows")) {
				// 根据参数调用具体文件传输方法
				// 无超时时间
				if (ftpParam.getTimeout() == 0) {
					// 存在行数校验
					log.debug("开始异步文件上传,文件校验行数为{}", ftpParam.getRows());
					try {
						filePath = ftpPut.doPutFileRows(ftpParam.getRows());
					} catch (FtpException e) {
						ftpBack.exceptionCaught(e);
						return;
					} catch (IOException e) {
						ftpBack.exceptionCaught(e);
						return;
					}
					// 存在超时时间、不存在删除标志、
				} else if (ftpParam.getTimeout() != 0 && ftpParam.isDeleFlag() == false) {
					log.debug("开始异步文件上传,文件校验行数为{}，配置超时时间为{}", ftpParam.getRows(), ftpParam.getTimeout());
					try {
						filePath = ftpPut.doPutFileRows(ftpParam.getTimeout(), ftpParam.getRows());
					} catch (FtpException e) {
						ftpBack.exceptionCaught(e);
						return;
					} catch (IOException e) {
						ftpBack.exceptionCaught(e);
						return;
					}
				} else {
					// 存在行数校验、超时时间、删除标志
					log.debug("开始异步文件上传，文件校验行数为{}，配置超时时间为{}，上传后删除本地文件", ftpParam.getRows(), ftpParam.getTimeout());
					try {
						filePath = ftpPut.doPutFileRows(ftpParam.getTimeout(), ftpParam.isDeleFlag(),
								ftpParam.getRows());
					} catch (FtpException e) {
						ftpBack.exceptionCaught(e);
						return;
					} catch (IOException e) {
						ftpBack.exceptionCaught(e);
						return;
					}
				}
			} else {
				// 参数配置异常
				log.error("文件异步传输方法参数输入错误:{}", FtpMethods);
				ftpBack.exceptionCaught(new FtpException("FTSE0530", "文件传输方法参数错误#" + FtpMethods));
				return;

			}

			// The initial empty path is replaced on every branch that gets here, since each
			// failing branch returns first.
			ftpBack.StringResult(filePath);
		}

	}
}
