package com.renribex.esb.ftp2.client.helper;

import com.renribex.esb.ftp.common.error.FtpException;
import com.renribex.esb.ftp.common.model.Node;
import com.renribex.esb.ftp2.client.FtpClientConfig;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientHelper {
	private static final Logger log = LoggerFactory.getLogger(ClientHelper.class);
	
	/**
	 * 强制更新本地DataNode列表信息
	 * @param config 客户端配置
	 * @param usedDataNodeList 已使用的节点列表
	 * @throws FtpException
	 */
	public static boolean forceUpdateDataNodeList(FtpClientConfig config,List<Node> usedDataNodeList) throws FtpException{
		// Same as forceUpdateConf without version info, so it yields whatever that returns.
		return forceUpdateConf(config, usedDataNodeList,false);
	}
	
	/**
	 * 强制更新本地节点列表信息（当前未实现，始终返回false）
	 * @param config 客户端配置
	 * @param usedDataNodeList 已使用的节点列表
	 * @param withVersion 是否同时更新版本信息
	 * @throws FtpException
	 */
	public static boolean forceUpdateConf(FtpClientConfig config,List<Node> usedDataNodeList,boolean withVersion) throws FtpException{
		// Arguments are ignored. Callers always see false, meaning nothing was updated.
		return false;
	}
}
