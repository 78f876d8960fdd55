/*
 * Runs the ESB web app started by EsbWebAppTest and tests provider-side authentication over HTTP.
 * Login (flag L) returns a work key encrypted under the master key. Signed transactions (flag T)
 * carry series and workDay headers, and failed ones answer result F with RET_CODE 000999. Turning
 * isAuth off through /refreshAuth lets unsigned requests through with result I. Setup routes
 * service 11002000001 scene 01 to the app's own /provider path and names the client settings file
 * through the paesb.client.config system property. Bodies on /provider are a 4-byte length
 * followed by the packed message, in both directions.
 */
package com.renribex.esb.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.renribex.esb.client.ESBClient;
import com.renribex.esb.client.config.Config;
import com.renribex.esb.client.converter.PackUtil;
import com.renribex.esb.pack.standardxml.StandardCdToXml;
import com.renribex.esb.provider.security.EsbKeyFactory;
import com.renribex.esb.server.EsbWebAppTest;
import com.renribex.esb.server.global.HttpConnUtil;
import com.renribex.esb.server.service.RouteService;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** 服务提供方安全认证：登录取工作密钥、签名请求、认证失败、认证开关与刷新（web.xml组装的web应用） */
class ProviderSecurityTest {
	/**
	 * 24 ASCII characters, so 24 bytes through getBytes, the key length 3DES uses. It is used in
	 * the client settings, to decrypt the work key, and to sign the unknown-uid request.
	 */
	static final String MASTER = "0123456789ABCDEFGHIJKLMN";
	static final String REQ = "<service><SYS_HEAD><SERVICE_CODE attr=\"s,30\">11002000001</SERVICE_CODE>"
			+ "<SERVICE_SCENE attr=\"s,2\">01</SERVICE_SCENE></SYS_HEAD><BODY><MSG attr=\"s,10\">hello</MSG></BODY></service>";
	/**
	 * Lives under target rather than a temp directory. settings overwrites the properties file on
	 * each call.
	 */
	static final File DIR = new File("target/provider-security");
	static final File SETTINGS = new File(DIR, "esb-client.properties");

	@BeforeAll
	static void start() throws Exception {
		// Reuses EsbWebAppTest's Jetty server and its base URL. This class's stop shuts that
		// server down.
		EsbWebAppTest.start();
		DIR.mkdirs();
		File routes = new File(DIR, "esb-route.properties");
		// The route key is the service code and scene from REQ, so ESB requests for it are sent on
		// to /provider.
		Files.write(routes.toPath(), ("11002000001.01=" + EsbWebAppTest.base + "/provider\n").getBytes());
		RouteService.setRouteFile(routes.getPath());
		RouteService.reload();
		System.setProperty("paesb.client.config", SETTINGS.getPath());
		settings(true, "ESBTEST");
	}

	@AfterAll
	static void stop() throws Exception {
		System.clearProperty("paesb.client.config");
		EsbWebAppTest.stop();
	}

	/** 写入参数文件并重新加载参数和认证开关：ESBClient直连服务提供方(useMasterKey)，esb.url.esb为ESBServer */
	static void settings(boolean auth, String uid) throws Exception {
		// esb.url goes straight to /provider. esb.url.esb is the URL named "esb" that the first
		// test uses to pass through /esb. Only the auth flag and the uid change between calls.
		String s = "esb.url=" + EsbWebAppTest.base + "/provider\nesb.url.esb=" + EsbWebAppTest.base + "/esb\nuid=" + uid
				+ "\nuseMasterKey=true\nmasterKey=" + MASTER + "\nreadTimeout=5000\njndi=java:comp/env/jdbc/esb\nisAuth=" + auth + "\n";
		Files.write(SETTINGS.toPath(), s.getBytes());
		// The file is written first, then both the client parameters and EsbKeyFactory's auth
		// switch are reloaded from it.
		Config.refresh();
		EsbKeyFactory.refreshIsAuth();
	}

	/**
	 * series and workDay are sent only when series is non-null, as login sends neither. A null msg
	 * gives an empty body. The request goes out when the caller first reads a header or the input
	 * stream.
	 */
	static HttpURLConnection post(String path, String flag, String uid, String series, String workDay, byte[] msg) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(EsbWebAppTest.base + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("flag", flag);
		c.setRequestProperty("uid", uid);
		if (series != null) {
			c.setRequestProperty("series", series);
			c.setRequestProperty("workDay", workDay);
		}
		DataOutputStream out = new DataOutputStream(c.getOutputStream());
		if (msg != null) {
			out.writeInt(msg.length);
			out.write(msg);
		}
		out.close();
		return c;
	}

	/**
	 * Reads the 4-byte length, then that many bytes through readLenContent, and unpacks them into
	 * a CompositeData.
	 */
	static CompositeData answer(HttpURLConnection c) throws Exception {
		DataInputStream in = new DataInputStream(c.getInputStream());
		return PackUtil.unpack(HttpConnUtil.readLenContent(in, in.readInt()));
	}

	/**
	 * The series value: the MD5 string of the message as bytes, encrypted with 3DES under the
	 * given key, then Base64 encoded.
	 */
	static String sign(byte[] msg, byte[] workKey) throws Exception {
		return StandardCdToXml.encodeBase64(EsbKeyFactory.encrypt3DES(EsbKeyFactory.encryptMd5(msg).getBytes(), workKey));
	}

	/**
	 * RET_STATUS sits directly in SYS_HEAD. Every other name is read from the first struct of the
	 * RET array.
	 */
	static String head(CompositeData rsp, String name) {
		CompositeData head = rsp.getStruct("SYS_HEAD");
		return name.equals("RET_STATUS") ? head.getObject(name).toString()
				: ((CompositeData) ((Array) head.getObject("RET")).getObject(0)).getObject(name).toString();
	}

	@Test
	void esbClientThroughEsbServerToProviderAndBack() throws Exception {
		CompositeData rsp = ESBClient.request(PackUtil.unpackXmlStr(REQ), "esb");
		assertEquals("S", head(rsp, "RET_STATUS"));
		assertEquals("000000", head(rsp, "RET_CODE"));
		assertEquals("hello", rsp.getStruct("BODY").getObject("MSG").toString());
	}

	@Test
	void loginGivesWorkKeyAndSignedRequestIsDispatched() throws Exception {
		HttpURLConnection login = post("/provider", "L", "ESBTEST", null, null, null);
		assertEquals("S", login.getHeaderField("result"));
		String workDay = login.getHeaderField("workDay");
		assertEquals(new EsbKeyFactory().getCurrentDate(), workDay);
		// The workKey header is Base64 of the work key encrypted under MASTER, so decoding and
		// then decrypting gives the raw key used by sign.
		byte[] workKey = EsbKeyFactory.decrypt3DES(EsbKeyFactory.decodeBase64(login.getHeaderField("workKey")), MASTER.getBytes());
		byte[] msg = REQ.getBytes(StandardCharsets.UTF_8);
		HttpURLConnection c = post("/provider", "T", "ESBTEST", sign(msg, workKey), workDay, msg);
		assertEquals("S", c.getHeaderField("result"));
		assertEquals("hello", answer(c).getStruct("BODY").getObject("MSG").toString());
		// ESBClient的签名通讯：登录并签名后取得同一应答
		assertEquals("000000", head(ESBClient.request(PackUtil.unpackXmlStr(REQ)), "RET_CODE"));
	}

	@Test
	void wrongKeyOrUnknownUidIsAuthFailure() throws Exception {
		byte[] msg = REQ.getBytes(StandardCharsets.UTF_8);
		String workDay = new EsbKeyFactory().getCurrentDate();
		// A different 24-byte key gives a signature that does not match, so the reply is result F,
		// RET_STATUS F and RET_CODE 000999. An unknown uid gets 000999 even when signed with the
		// master key.
		HttpURLConnection c = post("/provider", "T", "ESBTEST", sign(msg, "ZYXWVUTSRQPONMLKJIHGFEDC".getBytes()), workDay, msg);
		assertEquals("F", c.getHeaderField("result"));
		CompositeData rsp = answer(c);
		assertEquals("F", head(rsp, "RET_STATUS"));
		assertEquals("000999", head(rsp, "RET_CODE"));
		assertEquals("000999", head(answer(post("/provider", "T", "NOBODY", sign(msg, MASTER.getBytes()), workDay, msg)), "RET_CODE"));
		// 未知机构登录取不到工作密钥
		HttpURLConnection login = post("/provider", "L", "NOBODY", null, null, null);
		assertEquals("F", login.getHeaderField("result"));
		assertEquals("", login.getHeaderField("workKey"));
	}

	@Test
	void lengthBeyondBodyIsErrorReply() throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(EsbWebAppTest.base + "/provider").openConnection();
		c.setDoOutput(true);
		// The length prefix claims Integer.MAX_VALUE bytes, but no body follows. The reply is
		// still a framed error with RET_CODE 999999.
		new DataOutputStream(c.getOutputStream()).writeInt(Integer.MAX_VALUE);
		assertEquals("999999", head(answer(c), "RET_CODE"));
	}

	@Test
	void refreshSwitchesAuthOffAndRequestsPassWithResultI() throws Exception {
		byte[] msg = REQ.getBytes(StandardCharsets.UTF_8);
		// With auth on, an empty series is rejected.
		assertEquals("F", post("/provider", "T", "ESBTEST", "", "", msg).getHeaderField("result"));
		// Switches isAuth off in the file itself. Only the /refreshAuth request that follows makes
		// the running app pick this up.
		Files.write(SETTINGS.toPath(), new String(Files.readAllBytes(SETTINGS.toPath())).replace("isAuth=true", "isAuth=false").getBytes());
		try {
			HttpURLConnection refresh = (HttpURLConnection) new URL(EsbWebAppTest.base + "/refreshAuth").openConnection();
			assertEquals("success", refresh.getHeaderField("result"));
			HttpURLConnection c = post("/provider", "T", "ESBTEST", "", "", msg);
			assertEquals("I", c.getHeaderField("result"));
			assertEquals("000000", head(answer(c), "RET_CODE"));
		} finally {
			// Restores auth on and uid ESBTEST even if an assertion fails, so later tests see the
			// usual settings.
			settings(true, "ESBTEST");
		}
	}
}
