/*
 * Forwards ESB requests to service providers. ServiceFactory sets the route file and triggers the
 * first reload. exec then looks up the provider URL in the loaded properties, sends the packed
 * request over HTTP and unpacks the reply. A missing route or any call failure becomes an F reply
 * rather than an exception.
 */
package com.renribex.esb.server.service;

import com.dc.eai.data.CompositeData;
import com.renribex.esb.client.config.Config;
import com.renribex.esb.client.connector.HTTPClientConnector;
import com.renribex.esb.client.connector.HTTPClientConnectorNew;
import com.renribex.esb.client.converter.MailerBuilder;
import com.renribex.esb.client.converter.PackUtil;
import com.renribex.esb.server.global.DataUtils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ESB路由服务：按SYS_HEAD的SERVICE_CODE(和SERVICE_SCENE)在路由文件中找到服务提供方地址，
 * 转发请求并返回服务提供方的应答。路由文件每行为 服务码.服务场景=地址 或 服务码=地址。
 */
public class RouteService {
	private static Log log = LogFactory.getLog(RouteService.class);

	private static RouteService instance = new RouteService();

	private static String routeFile = null;

	private static Properties routes = new Properties();

	public static RouteService getInstance() {
		return instance;
	}

	public static void setRouteFile(String file) {
		routeFile = file;
	}

	public static String getRouteFile() {
		return routeFile;
	}

	/**
	 * 重新加载路由文件
	 */
	public static synchronized void reload() {
		// Routes are read into a fresh object and swapped in only after a full load. A failed
		// reload is logged and leaves the previous routes active.
		Properties prop = new Properties();
		try {
			InputStream in = new FileInputStream(routeFile);
			try {
				prop.load(in);
			} finally {
				in.close();
			}
			if (log.isInfoEnabled())
				log.info("加载路由文件[" + routeFile + "]，共" + prop.size() + "条路由");
		} catch (Exception e) {
			log.error("加载路由文件[" + routeFile + "]失败", e);
			return;
		}
		routes = prop;
	}

	public CompositeData exec(CompositeData request) {
		String code = MailerBuilder.getSysHeadValue(request, "SERVICE_CODE");
		String scene = MailerBuilder.getSysHeadValue(request, "SERVICE_SCENE");
		// The scene-specific key is tried first, then the code alone. For example, SERVICE_CODE
		// 1001 with scene 01 tries 1001.01 and then 1001. A null scene produces the key 1001.null
		// before the fallback.
		String url = routes.getProperty(code + "." + scene, routes.getProperty(code));
		if (url == null) {
			log.error("服务[" + code + "][" + scene + "]没有配置服务提供方");
			return DataUtils.getRetData("000404", "服务[" + code + "][" + scene + "]没有配置服务提供方", "F");
		}
		try {
			if (log.isInfoEnabled())
				log.info("服务[" + code + "][" + scene + "]转发到[" + url + "]");
			HTTPClientConnector connector = Config.isUseMasterKey() ? new HTTPClientConnectorNew(url)
					: new HTTPClientConnector(url);
			byte[] rsp = connector.doComm(MailerBuilder.builder(request), PackUtil.pack(request));
			return PackUtil.unpack(rsp);
		} catch (Exception e) {
			log.error("调用服务提供方[" + url + "]失败", e);
			// Any exception, including a reply that cannot be unpacked, becomes return code 999998
			// carrying its message.
			return DataUtils.getRetData("999998", "调用服务提供方[" + url + "]失败:" + e.getMessage(), "F");
		}
	}
}
