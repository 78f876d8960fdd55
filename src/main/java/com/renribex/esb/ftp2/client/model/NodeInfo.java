package com.renribex.esb.ftp2.client.model;

/**
 * 数据节点信息（节点名、地址、所属系统），与esc客户端的节点信息相同。
 */
public class NodeInfo extends com.renribex.esc.ftp.client.model.NodeInfo {
}
