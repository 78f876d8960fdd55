/*
 * Targets the address configured as esb.url.<name> instead of the default esb.url.
 */
package com.renribex.esb.client.connector;

import com.renribex.esb.client.config.Config;

/**
 * 发送到指定名称的ESB(参数esb.url.<名称>)
 */
public class HttpClient2MultESB extends HTTPClientConnector {

	public HttpClient2MultESB(String esbName) {
		super(Config.getEsbUrl(esbName));
	}
}
