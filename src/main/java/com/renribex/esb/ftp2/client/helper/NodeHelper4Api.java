package com.renribex.esb.ftp2.client.helper;

import com.renribex.esb.ftp.common.model.Node;

import java.util.List;

public class NodeHelper4Api {
	
	/**
	 * 判断指定节点是否在列表中存在
	 * @param nodeList 节点列表
	 * @param node 目标节点
	 * @return
	 */
	public static boolean contains(List<Node> nodeList,Node node){
		// nodeList must not be null. Null entries never match.
		for(Node item : nodeList){
			if(equals(item,node)){
				return true;
			}
		}
		 
		return false;
	}
	
	/**
	 * 判断两个节点是否相等(不依赖于Node类)
	 * @param node1
	 * @param node2
	 * @return
	 */
	public static boolean equals(Node node1, Node node2){
		if(node1 == null || node2 == null){
			return false;
		}
		
		String ip = node1.getIp();
		int port = node1.getFtpServPort();
		
		// Nodes match on FTP port and IP only. A null IP on node1 matches nothing, not even
		// another null IP.
		return port == node2.getFtpServPort() && (ip!=null && ip.equals(node2.getIp()));
	}
}
