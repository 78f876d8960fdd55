/*
 * Sends one request to an ESB over HTTP POST and returns the response body. doComm fills a header
 * map, and send logs and then chains post and readContent. post opens a new connection on every
 * call, using the URL fixed at construction and the timeouts read from Config at that moment. Both
 * directions frame the body as a 4-byte big-endian length followed by that many bytes.
 */
package com.renribex.esb.client.connector;

import com.renribex.esb.client.config.Config;
import com.renribex.esb.server.global.HttpConnUtil;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ESB通讯：HTTP POST，请求头uid(及flag、workDay、series)，请求体为int长度+报文；应答为int长度+报文
 */
public class HTTPClientConnector {
	private static Log log = LogFactory.getLog(HTTPClientConnector.class);

	/** ESB地址 */
	protected String url;

	public HTTPClientConnector() {
		this(Config.getEsbUrl());
	}

	public HTTPClientConnector(String url) {
		this.url = url;
	}

	public byte[] doComm(String mailer, byte[] request) throws Exception {
		// HTTPClientConnectorNew overrides doComm to add signing headers but reuses send.
		Map heads = new HashMap();
		heads.put("uid", Config.getUid());
		return send(mailer, heads, request);
	}

	/**
	 * 发送请求并读取应答报文
	 */
	protected byte[] send(String mailer, Map heads, byte[] request) throws IOException {
		if (log.isInfoEnabled()) {
			log.info("邮件头[" + mailer + "]发送到[" + url + "]");
		}
		return readContent(post(heads, request));
	}

	/**
	 * 建立连接并写出请求头和请求报文(request为null时只有请求头)
	 */
	protected HttpURLConnection post(Map heads, byte[] request) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(Config.getConnectTimeout());
		conn.setReadTimeout(Config.getReadTimeout());
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		Iterator it = heads.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry head = (Map.Entry) it.next();
			// Null header values, such as an unset uid, are skipped instead of sent.
			if (head.getValue() != null) {
				conn.setRequestProperty((String) head.getKey(), (String) head.getValue());
			}
		}
		DataOutputStream out = new DataOutputStream(conn.getOutputStream());
		try {
			// With no request only the headers are posted; the output stream is still opened and
			// closed, giving an empty body.
			if (request != null) {
				out.writeInt(request.length);
				out.write(request);
			}
			out.flush();
		} finally {
			out.close();
		}
		return conn;
	}

	/**
	 * 读取应答：int长度+报文
	 */
	protected byte[] readContent(HttpURLConnection conn) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(conn.getInputStream()));
		try {
			// readInt blocks for the 4-byte length, then HttpConnUtil reads that many bytes; a
			// response shorter than 4 bytes raises EOFException.
			return HttpConnUtil.readLenContent(in, in.readInt());
		} finally {
			in.close();
		}
	}
}
