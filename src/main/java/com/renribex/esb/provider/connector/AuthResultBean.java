/*
 * Carries one request/response exchange for the authenticating servlet. It holds the raw request
 * bytes, the request headers, the raw response bytes, the response headers, and a status flag that
 * is compared with the three constants below. Header values are stored in untyped maps, and the
 * getReqHead/getRspHead helpers cast them back to String.
 */
package com.renribex.esb.provider.connector;

import java.util.HashMap;

public class AuthResultBean {
	
	/**
	 * The servlet branches on these flag values; any other value, including null, gets the same
	 * handling as "00" in the reply body.
	 */
	public static final String AUTH_INIT="00";
	public static final String AUTH_SUCCESS="01";
	public static final String AUTH_FAILURE="02";

	/** 请求数据内容 */
	private byte[] reqdata = null;
	
	/** 请求头内容 */
	private HashMap reqMap = new HashMap();
	
	/** 响应数据内容 */
	private byte[] rspData = null;
	
	/** 响应头内容 */
	private HashMap rspMap = new HashMap();
	
	/**认证成功标志位**/
	private String authflag = null;
	

	public byte[] getReqdata() {
		return reqdata;
	}

	public void setReqdata(byte[] reqdata) {
		this.reqdata = reqdata;
	}

	/**
	 * Returns the live map, so changes through it show up in getReqHead; a non-String value put
	 * here makes getReqHead throw ClassCastException.
	 */
	public HashMap getReqMap() {
		return reqMap;
	}

	public void setReqMap(HashMap reqMap) {
		this.reqMap = reqMap;
	}

	public byte[] getRspData() {
		return rspData;
	}

	public void setRspData(byte[] rspData) {
		this.rspData = rspData;
	}

	public HashMap getRspMap() {
		return rspMap;
	}

	public void setRspMap(HashMap rspMap) {
		this.rspMap = rspMap;
	}

	public void addReqHead(String name, String value) {
		reqMap.put(name, value);
	}
	
	public void addRspHead(String name, String value) {
		rspMap.put(name, value);
	}
	
	public String getReqHead(String name) {
		return (String)reqMap.get(name);
	}
	
	public String getRspHead(String name) {
		return (String)rspMap.get(name);
	}

	public String getAuthflag() {
		return authflag;
	}

	/**
	 * Unless the value is "01" or "02", response data stays null, and the servlet then writes the
	 * "logon" fallback body.
	 */
	public void setAuthflag(String authflag) {
		this.authflag = authflag;
	}

	
}
