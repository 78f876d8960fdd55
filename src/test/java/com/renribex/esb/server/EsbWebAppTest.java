/*
 * Starts the web app from src/main/webapp in embedded Jetty on a port the OS picks. It tests how
 * ESBClient and the server handle unknown services (000404), URLs named per ESB, refused
 * connections and read timeouts, the /simulate endpoint's prepared replies, /esb length checks and
 * status probe, and route reloads that fail. server and base are public static so
 * ProviderSecurityTest can start and reuse the same app. settings re-initialises ESBClient with a
 * default URL, a URL named "other", uid ESBTEST and a read timeout.
 */
package com.renribex.esb.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.renribex.esb.client.ESBClient;
import com.renribex.esb.client.converter.PackUtil;
import com.renribex.esb.client.exception.TimeoutException;
import com.renribex.esb.server.global.HttpConnUtil;
import com.renribex.esb.server.service.RouteService;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.FragmentConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** web.xml 组装的 ESB web 应用（嵌入式 Jetty，随机端口） */
public class EsbWebAppTest {
	public static Server server;
	public static String base;
	static final String REQ = "<service><SYS_HEAD><SERVICE_CODE attr=\"s,30\">%s</SERVICE_CODE>"
			+ "<SERVICE_SCENE attr=\"s,2\">01</SERVICE_SCENE></SYS_HEAD><BODY><X attr=\"s,1\">1</X></BODY></service>";

	@BeforeAll
	public static void start() throws Exception {
		// Port 0 lets the OS choose a port. base is built from the first connector's real local
		// port after start.
		server = new Server(0);
		// Adds the Env and Plus configurations after fragment processing, so the webapp's JNDI
		// environment entries, such as java:comp/env resources, are set up.
		Configuration.ClassList.setServerDefault(server).addAfter(FragmentConfiguration.class.getName(),
				EnvConfiguration.class.getName(), PlusConfiguration.class.getName());
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		// Parent-first class loading makes the webapp use the test classpath's classes. Statics
		// set by tests, such as RouteService's route file, are then the ones the app sees.
		webapp.setParentLoaderPriority(true);
		server.setHandler(webapp);
		server.start();
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@AfterAll
	public static void stop() throws Exception {
		server.stop();
	}

	static void settings(String url, String named, int readTimeout) {
		Properties p = new Properties();
		p.setProperty("esb.url", url);
		p.setProperty("esb.url.other", named);
		p.setProperty("uid", "ESBTEST");
		p.setProperty("readTimeout", "" + readTimeout);
		ESBClient.reInit(p);
	}

	/**
	 * Binds an ephemeral port, returns its number and closes the socket, so nothing is listening
	 * on that port right afterwards.
	 */
	static int closedPort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static String ret(CompositeData rsp, String name) {
		CompositeData head = rsp.getStruct("SYS_HEAD");
		return name.equals("RET_STATUS") ? head.getObject(name).toString()
				: ((CompositeData) ((Array) head.getObject("RET")).getObject(0)).getObject(name).toString();
	}

	/**
	 * Writes the body as given. Callers build their own length framing.
	 */
	static HttpURLConnection post(String path, byte[] body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(body);
		return c;
	}

	@Test
	void serviceWithoutProviderComesBackAsFailure() throws Exception {
		// No route exists for 99999999999, so the reply is F with 000404 and a message naming the
		// service code. The byte[] overload returns the raw packed reply.
		settings(base + "/esb", base + "/none", 5000);
		CompositeData rsp = ESBClient.request(PackUtil.unpackXmlStr(String.format(REQ, "99999999999")));
		assertEquals("F", ret(rsp, "RET_STATUS"));
		assertEquals("000404", ret(rsp, "RET_CODE"));
		assertTrue(ret(rsp, "RET_MSG").contains("99999999999"));
		byte[] raw = ESBClient.request(String.format(REQ, "88888888888").getBytes(StandardCharsets.UTF_8));
		assertEquals("000404", ret(PackUtil.unpack(raw), "RET_CODE"));
	}

	@Test
	void namedEsbIsUsedForEsbName() throws Exception {
		// The default URL is closed and "other" points at the real /esb, so a 000404 answer proves
		// the named URL was used.
		settings("http://127.0.0.1:" + closedPort() + "/esb", base + "/esb", 5000);
		CompositeData rsp = ESBClient.request(PackUtil.unpackXmlStr(String.format(REQ, "99999999999")), "other");
		assertEquals("000404", ret(rsp, "RET_CODE"));
		byte[] raw = ESBClient.request(String.format(REQ, "99999999999").getBytes(StandardCharsets.UTF_8), "other");
		assertEquals("F", ret(PackUtil.unpack(raw), "RET_STATUS"));
	}

	@Test
	void refusedOrTimedOutConnectionIsTimeoutException() throws Exception {
		CompositeData req = PackUtil.unpackXmlStr(String.format(REQ, "99999999999"));
		// A closed port refuses the connection at once.
		settings("http://127.0.0.1:" + closedPort() + "/esb", base, 5000);
		assertThrows(TimeoutException.class, () -> ESBClient.request(req));
		// This socket is bound and never accepts or answers, so the 300 ms read timeout expires.
		// That must also surface as TimeoutException.
		try (ServerSocket silent = new ServerSocket(0)) {
			settings("http://127.0.0.1:" + silent.getLocalPort() + "/esb", base, 300);
			assertThrows(TimeoutException.class, () -> ESBClient.request(req));
		}
	}

	/**
	 * Request frame: int flag, UTF "0", UTF "id", int length, then the XML. The reply starts with
	 * a UTF status, then for flag 1 a UTF code and a length-prefixed body.
	 */
	static DataInputStream simulate(int flag, String code) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		byte[] xml = String.format(REQ, code).getBytes(StandardCharsets.UTF_8);
		out.writeInt(flag);
		out.writeUTF("0");
		out.writeUTF("id");
		out.writeInt(xml.length);
		out.write(xml);
		return new DataInputStream(post("/simulate", bos.toByteArray()).getInputStream());
	}

	static String file(String name) throws Exception {
		// The shipped files are read as GBK and trimmed before comparing.
		return new String(Files.readAllBytes(new File("src/main/webapp/WEB-INF/simulate", name).toPath()), "GBK").trim();
	}

	@Test
	void simulatorAnswersShippedFileDefaultOrP() throws Exception {
		// For service 11002000001 the reply is the file named by service code plus scene 01. An
		// unknown code falls back to default.xml. Flag 2 and a hand-built frame with flag 1 both
		// answer status P.
		DataInputStream in = simulate(1, "11002000001");
		assertEquals("S", in.readUTF());
		assertEquals("88888888", in.readUTF());
		assertEquals(file("1100200000101.xml"), new String(HttpConnUtil.readLenContent(in, in.readInt()), StandardCharsets.UTF_8));
		in = simulate(1, "12345678901");
		in.readUTF();
		in.readUTF();
		assertEquals(file("default.xml"), new String(HttpConnUtil.readLenContent(in, in.readInt()), StandardCharsets.UTF_8));
		assertEquals("P", simulate(2, "11002000001").readUTF());
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		new DataOutputStream(bos).writeInt(1);
		bos.write(new byte[] {0, 0, 0, 0, 127, -1, -1, -1});
		assertEquals("P", new DataInputStream(post("/simulate", bos.toByteArray()).getInputStream()).readUTF());
	}

	@Test
	void esbServerRejectsInvalidLength() throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// The length says 1000, but only 10 bytes follow. The reply is header state F and a framed
		// 999999/F error.
		new DataOutputStream(bos).writeInt(1000);
		bos.write("<service/>".getBytes(StandardCharsets.UTF_8));
		HttpURLConnection c = post("/esb", bos.toByteArray());
		DataInputStream in = new DataInputStream(c.getInputStream());
		assertEquals("F", c.getHeaderField("state"));
		CompositeData rsp = PackUtil.unpack(HttpConnUtil.readLenContent(in, in.readInt()));
		assertEquals("999999", ret(rsp, "RET_CODE"));
		assertEquals("F", ret(rsp, "RET_STATUS"));
	}

	@Test
	void esbServerAnswersStatusCheckWithoutMessage() throws Exception {
		// A GET with flag L and no body is a status probe: state S and an empty response.
		HttpURLConnection c = (HttpURLConnection) new URL(base + "/esb").openConnection();
		c.setRequestProperty("flag", "L");
		assertEquals("S", c.getHeaderField("state"));
		assertEquals(-1, c.getInputStream().read());
	}

	@Test
	void failedRouteReloadKeepsRoutes() throws Exception {
		String old = RouteService.getRouteFile();
		File f = new File("target/route-reload.properties");
		// The route points 77777777777 at a closed port. After the file is deleted, the second
		// reload fails, and exec must still use that old route.
		Files.write(f.toPath(), ("77777777777=http://127.0.0.1:" + closedPort() + "/esb").getBytes());
		RouteService.setRouteFile(f.getPath());
		RouteService.reload();
		f.delete();
		RouteService.reload();
		CompositeData rsp = RouteService.getInstance().exec(PackUtil.unpackXmlStr(String.format(REQ, "77777777777")));
		// The old route file is restored before the assertion. 999998 is the code for the route
		// kept from the first reload failing to connect.
		RouteService.setRouteFile(old);
		RouteService.reload();
		assertEquals("999998", ret(rsp, "RET_CODE"));
	}
}
