/*
 * Guards and recovery for client-server exchanges. The compareApiVersion overloads throw FTSE2009
 * whenever the message carries a server API version; the overloads that take a get or put report
 * first mark it for an update. forceUpdateConf points the shared config at each untried data node
 * in turn, requests a node list from it and applies the first successful answer, then puts back
 * the caller's IP and port.
 */
package com.renribex.esc.ftp.client.helper;

import com.renribex.esb.ftp.common.error.FtpException;
import com.renribex.esb.ftp.common.model.Node;
import com.renribex.esb.ftp.common.msg.FileMsgBean;
import com.renribex.esc.ftp.client.FtpClientConfig;
import com.renribex.esc.ftp.client.FtpNodeListGet;
import com.renribex.esc.ftp.client.report.FtpGetReport;
import com.renribex.esc.ftp.client.report.FtpPutReport;
import com.renribex.esc.ftp.comm.dto.NodeListRspDto;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientHelper {

	private static final Logger log = LoggerFactory.getLogger(ClientHelper.class);

	public static void compareApiVersion(FileMsgBean bean, FtpGetReport report) throws FtpException {
		// The mere presence of a server version is the mismatch signal; the two versions are never
		// compared.
		if (StringUtils.isNotEmpty(bean.getServerApiVersion())) {
			report.setToUpdateApiVersion(true);
			report.setServerApiVersion(bean.getServerApiVersion());
			throw new FtpException("FTSE2009", "api版本不同#当前版本号:" + bean.getClientApiVersion() + ",服务端版本号:" + bean.getServerApiVersion() + "#nano:" + bean.getNano());
		}
	}

	public static void compareApiVersion(FileMsgBean bean, FtpPutReport report) throws FtpException {
		if (StringUtils.isNotEmpty(bean.getServerApiVersion())) {
			report.setToUpdateApiVersion(true);
			report.setServerApiVersion(bean.getServerApiVersion());
			throw new FtpException("FTSE2009", "api版本不同#当前版本号:" + bean.getClientApiVersion() + ",服务端版本号:" + bean.getServerApiVersion() + "#nano:" + bean.getNano());
		}
	}

	public static void compareApiVersion(FileMsgBean bean) throws FtpException {
		if (StringUtils.isNotEmpty(bean.getServerApiVersion())) {
			throw new FtpException("FTSE2009", "api版本不同#当前版本号:" + bean.getClientApiVersion() + ",服务端版本号:" + bean.getServerApiVersion() + "#nano:" + bean.getNano());
		}
	}

	/**
	 * Node-list fetch without a client version, so FtpNodeListGet receives null for it.
	 */
	public static boolean forceUpdateDataNodeList(FtpClientConfig config, List<Node> usedNodes) throws FtpException
	{
		return forceUpdateConf(config, usedNodes, false);
	}

	public static boolean forceUpdateConf(FtpClientConfig config, List<Node> usedNodes, boolean withVersion) throws FtpException
	{
		log.debug("强力更新节点列表...");

		// Saved so the config, retargeted per node in the loop, can be restored on return and
		// before the FTSE2009 rethrow.
		String configServerIp = config.getServerIp();
		int configPort = config.getPort();
		boolean succ = false;


		for (Node node : config.getAllDataNodes()) {
			// usedNodes is the caller's list and grows here, so nodes tried earlier are skipped,
			// and a node counts as used even when its attempt fails.
			if (NodeHelper4Api.contains(usedNodes, node)) {
				continue;
			}
			usedNodes.add(node);

			config.setServerIp(node.getIp());
			config.setPort(node.getFtpServPort());



			String clientNodelistVersion = withVersion ? config.getNodelistVersion2() : null;

			config.setDoneUpdateConfig(true);
			try {

				FtpNodeListGet nodeListGet = new FtpNodeListGet(null, clientNodelistVersion, config);

				boolean getListSucc = nodeListGet.doGet();

				// A failed fetch moves on to the next node; succ stays false if no node answers.
				if (!getListSucc)
					continue;


				NodeListRspDto listRspDto = nodeListGet.getListRspDto();


				succ = config.updateConf(listRspDto.getNodesData(), listRspDto.getServerNodelistVersion(), listRspDto.getVsysmap());
				// Stops after the first node that answered, whatever updateConf reports.
				break;
			} catch (FtpException e) {
				// A version mismatch is not retried on other nodes; other errors are only traced
				// and the loop continues.
				if ("FTSE2009".equals(e.getCode())) {
					config.setServerIp(configServerIp);
					config.setPort(configPort);
					throw e;
				}
				log.trace("强力刷新节点列表出错", e);
			} catch (Exception e) {
				log.trace("强力刷新节点列表出错", e);
			}
		}

		config.setServerIp(configServerIp);
		config.setPort(configPort);

		return succ;
	}
}
