/*
 * Compares nodes by IP and FTP service port instead of object identity, and contains scans the
 * list linearly with that test. A node with a null IP equals only itself.
 */
package com.renribex.esc.ftp.client.helper;

import com.renribex.esb.ftp.common.model.Node;

import java.util.List;

public class NodeHelper4Api
{
	public static boolean contains(List<Node> nodeList, Node node)
	{
		for (Node node1 : nodeList)
		{
			if (equals(node1, node))
				return true;
		}

		return false;
	}

	public static boolean equals(Node node1, Node node2)
	{
		if (node1 == node2)
			return true;


		if (node1 == null || node2 == null)
			return false;

		String ip = node1.getIp();
		int ftpServPort = node1.getFtpServPort();

		return ftpServPort == node2.getFtpServPort() && (ip != null && ip.equals(node2.getIp()));
	}
}
