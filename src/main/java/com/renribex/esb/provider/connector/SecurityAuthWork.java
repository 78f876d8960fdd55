package com.renribex.esb.provider.connector;

/**
 * <p>Title: 安全认证接口</p>
 * <p>Description: 安全认证接口</p>
 */

public interface SecurityAuthWork {
	
	/**
	 *  安全认证
	 * @param authbean
	 */
	public void doAuth(AuthResultBean authbean);
}
