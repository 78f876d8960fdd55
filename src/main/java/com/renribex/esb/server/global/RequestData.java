/*
 * Carries the request headers ESBServer reads for security checks (flag, uid, series, workDay)
 * plus the raw request bytes. Only the bytes have a getter.
 */
package com.renribex.esb.server.global;

/**
 * ESBServer读取的请求：请求头flag、uid、series、workDay和请求报文
 */
public class RequestData {
	private String flag;
	private String uid;
	private String series;
	private String workDay;
	private byte[] reqData;

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setSeries(String series) {
		this.series = series;
	}

	public void setWorkDay(String workDay) {
		this.workDay = workDay;
	}

	public byte[] getReqData() {
		return reqData;
	}

	public void setReqData(byte[] reqData) {
		this.reqData = reqData;
	}
}
