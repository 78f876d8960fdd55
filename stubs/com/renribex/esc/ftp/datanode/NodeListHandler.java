/*
 * 代替：esc 数据节点（不在本代码树中）的节点列表查询：答复配置中的节点列表、版本号与虚拟系统映射。
 */
package com.renribex.esc.ftp.datanode;

import com.renribex.esc.ftp.comm.dto.BaseDto;
import com.renribex.esc.ftp.comm.dto.NodeListReqDto;
import com.renribex.esc.ftp.comm.dto.NodeListRspDto;

/**
 * 处理 NodeListReq
 */
public class NodeListHandler implements DtoHandler {

	@Override
	public void handle(EscSession session, BaseDto req) throws Exception {
		NodeListReqDto listReq = (NodeListReqDto) req;
		NodeListRspDto rsp = new NodeListRspDto();
		if (session.fillAuth(listReq, rsp)) {
			rsp.setNodesData(session.getNode().getConf().getProperty("nodesInfo"));
			rsp.setServerNodelistVersion(session.getNode().getConf().getProperty("nodelist.version"));
			rsp.setVsysmap(session.getNode().getConf().getProperty("vsysmap"));
		}
		session.send(rsp);
	}
}
