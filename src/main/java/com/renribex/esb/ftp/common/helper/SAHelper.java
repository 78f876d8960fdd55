/*
 * Wraps three calls on the object SaPlatform.getInstance returns: encrypt, decrypt and MD5 by
 * node. Each method logs any exception and rethrows it as an FtpException with code SAError,
 * keeping the original as the cause.
 */
package com.renribex.esb.ftp.common.helper;

import com.renribex.esb.ftp.common.error.FtpErrCode;
import com.renribex.esb.ftp.common.error.FtpException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sa.platform.SaPlatform;

/**
 * 密码服务平台(SA)调用：节点间加解密、文件MD5。
 */
public class SAHelper {

	private static final Logger log = LoggerFactory.getLogger(SAHelper.class);

	/** 是否服务端调用 */
	private static boolean server = false;

	/**
	 * The flag only appears in the error logs of encryptC and decryptC, and being static it
	 * applies to the whole process.
	 */
	public static void setServer(boolean isServer) {
		server = isServer;
	}

	/** 本节点 localNode 加密发给 destNode 的数据，返回Base64文本字节 */
	public static byte[] encryptC(byte[] data, String localNode, String destNode) throws FtpException {
		try {
			return SaPlatform.getInstance().encrypt(data, localNode, destNode);
		} catch (Exception e) {
			// The trailing exception argument is logged with its stack trace instead of filling a
			// placeholder.
			log.error("调用密码服务平台加密出错#server:{}#{}->{}", server, localNode, destNode, e);
			throw new FtpException(FtpErrCode.SAError, e);
		}
	}

	/** 本节点 localNode 解密 destNode 发来的数据 */
	public static byte[] decryptC(byte[] data, String localNode, String destNode) throws FtpException {
		try {
			return SaPlatform.getInstance().decrypt(data, localNode, destNode);
		} catch (Exception e) {
			log.error("调用密码服务平台解密出错#server:{}#{}<-{}", server, localNode, destNode, e);
			throw new FtpException(FtpErrCode.SAError, e);
		}
	}

	/** 由密码服务平台计算文件MD5 */
	public static String getMd5(String fileName, String node) throws FtpException {
		try {
			return SaPlatform.getInstance().md5(fileName, node);
		} catch (Exception e) {
			log.error("调用密码服务平台计算MD5出错#{}", fileName, e);
			throw new FtpException(FtpErrCode.SAError, e);
		}
	}
}
