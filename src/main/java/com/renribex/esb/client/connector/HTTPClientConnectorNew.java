/*
 * Signs each ESB request with a daily work key. doComm obtains the key through getWorkKey, which
 * reuses the entry cached for this connector's URL while its work date equals today and otherwise
 * calls login. login posts a header-only request with flag L, discards the framed body, and
 * decrypts the Base64 workKey response header with the configured master key. The cache is static,
 * so all instances posting to the same URL share one key.
 */
package com.renribex.esb.client.connector;

import com.renribex.esb.client.config.Config;
import com.renribex.esb.pack.standardxml.StandardCdToXml;
import com.renribex.esb.provider.security.EsbKeyFactory;
import com.renribex.esb.provider.security.EsbWorkKey;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 带签名的ESB通讯：先以flag=L登录取得主密钥加密的工作密钥，
 * 每个请求带workDay和series=Base64(3DES(MD5(报文),工作密钥))，日期变化后重新登录
 */
public class HTTPClientConnectorNew extends HTTPClientConnector {
	private static Log log = LogFactory.getLog(HTTPClientConnectorNew.class);

	/** 各ESB地址的工作密钥 */
	private static Map workKeys = new ConcurrentHashMap();

	public HTTPClientConnectorNew() {
		super();
	}

	public HTTPClientConnectorNew(String url) {
		super(url);
	}

	public byte[] doComm(String mailer, byte[] request) throws Exception {
		EsbWorkKey workKey = getWorkKey();
		// The series header is the MD5 string of the body, taken as UTF-8 bytes, 3DES-encrypted
		// with the work key and then Base64-encoded.
		String md5 = EsbKeyFactory.encryptMd5(request);
		Map heads = new HashMap();
		heads.put("uid", Config.getUid());
		heads.put("workDay", workKey.getWorkdate());
		heads.put("series", StandardCdToXml.encodeBase64(EsbKeyFactory.encrypt3DES(md5.getBytes("UTF-8"), workKey.getValue())));
		return send(mailer, heads, request);
	}

	/**
	 * 取当日的工作密钥，没有或日期已变化时重新登录
	 */
	private EsbWorkKey getWorkKey() throws Exception {
		String today = new EsbKeyFactory().getCurrentDate();
		EsbWorkKey workKey = (EsbWorkKey) workKeys.get(url);
		// If the server sent no workDay header, the cached date is null and never matches, so
		// every call logs in again.
		if (workKey == null || !today.equals(workKey.getWorkdate())) {
			workKey = login();
			workKeys.put(url, workKey);
		}
		return workKey;
	}

	/**
	 * 登录：flag=L，应答头workKey为主密钥3DES加密后的工作密钥(Base64)，workDay为工作日期
	 */
	private EsbWorkKey login() throws Exception {
		Map heads = new HashMap();
		heads.put("flag", "L");
		heads.put("uid", Config.getUid());
		HttpURLConnection conn = post(heads, null);
		// The login response must still carry a length-framed body, or readContent throws before
		// the headers are read.
		readContent(conn);
		String key = conn.getHeaderField("workKey");
		if (key == null || key.length() == 0) {
			throw new IOException("登录[" + url + "]失败，机构[" + Config.getUid() + "]没有取得工作密钥");
		}
		EsbWorkKey workKey = new EsbWorkKey();
		workKey.setUid(Config.getUid());
		workKey.setWorkdate(conn.getHeaderField("workDay"));
		workKey.setValue(EsbKeyFactory.decrypt3DES(EsbKeyFactory.decodeBase64(key), Config.getMasterKey().getBytes("UTF-8")));
		if (log.isInfoEnabled()) {
			log.info("机构[" + Config.getUid() + "]登录[" + url + "]成功，工作日期[" + workKey.getWorkdate() + "]");
		}
		return workKey;
	}
}
