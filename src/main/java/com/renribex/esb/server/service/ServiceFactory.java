/*
 * Returns the RouteService singleton. The first call only loads esb-route.properties from the
 * directory named by the EAI_HOME system property.
 */
package com.renribex.esb.server.service;

import java.io.File;

/**
 * 取ESB的服务：首次取时加载EAI_HOME下的路由文件esb-route.properties
 */
public class ServiceFactory {

	public static synchronized RouteService getService() {
		if (RouteService.getRouteFile() == null) {
			RouteService.setRouteFile(new File(System.getProperty("EAI_HOME"), "esb-route.properties").getPath());
			RouteService.reload();
		}
		return RouteService.getInstance();
	}
}
