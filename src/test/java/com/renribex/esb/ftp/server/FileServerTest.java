/*
 * Starts the file server inside the test from a generated XML config on free ports, then drives it
 * through FtpConnector. The config has two users, a file home under the temp dir and one FTP
 * target system. The static helpers log in, upload in pieces, download in pieces or send a single
 * header, each on its own connection. All of them share the static port and dir set in start.
 */
package com.renribex.esb.ftp.server;

import static org.junit.jupiter.api.Assertions.*;

import com.renribex.esb.ftp.client.FTPRename;
import com.renribex.esb.ftp.common.msg.FileMsgBean;
import com.renribex.esb.ftp.common.socket.FtpConnector;
import com.renribex.esb.ftp.server.auth.AuthFactory;
import com.renribex.esb.ftp.server.f5.F5DetecteMonitor;
import com.renribex.esb.ftp.server.f5.F5Status;
import ftptarget.TargetFtpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;
import java.util.Random;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** StartFileServer的装载与Socket服务 + 公共FtpConnector客户端，覆盖各报文类型 */
class FileServerTest {

	@TempDir
	static Path dir;
	static Path files;
	static int port;

	/**
	 * Binds port 0 so the system picks a free port, then closes the socket before returning it.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static Path write(String name, String text) throws Exception {
		return Files.writeString(dir.resolve(name), text);
	}

	@BeforeAll
	static void start() throws Exception {
		port = freePort();
		int ftpPort = freePort();
		files = dir.resolve("files");
		Properties p = new Properties();
		// Keys and values alternate in this array. User esb has RW on /, guest has only R on
		// /pub/, PEER points back at this server's own port, and TARGET is served by
		// TargetFtpServer on ftpPort.
		String[] kv = { "servName", "TESTFS", "servPort", "" + port, "managePort", "" + freePort(),
				"pieceNum", "1000", "maxFilePiece", "1000", "isNas", "false", "remoteServName", "PEER",
				"remoteServIP", "127.0.0.1", "remoteServPort", "" + port, "f5Path", dir.resolve("f5.xml").toString(),
				"authPath", write("user.xml", "<UserRoot><UserInfo><Uid>esb</Uid><Passwd>pw1</Passwd></UserInfo>"
						+ "<UserInfo><Uid>guest</Uid><Passwd>pw2</Passwd></UserInfo></UserRoot>").toString(),
				"filePath", write("file.xml", "<FileRoot><FileHome>" + files + "</FileHome>"
						+ "<FileInfo><Path>/</Path><Uid>esb</Uid><Auth>RW</Auth></FileInfo>"
						+ "<FileInfo><Path>/pub/</Path><Uid>guest</Uid><Auth>R</Auth></FileInfo></FileRoot>").toString(),
				"systemPath", write("system.xml", "<SystemRoot><SystemInfo><SysName>TARGET</SysName><Protocol>FTP</Protocol>"
						+ "<Ip>127.0.0.1</Ip><Port>" + ftpPort + "</Port><User>u</User><Passwd>p</Passwd><Path>/</Path>"
						+ "</SystemInfo></SystemRoot>").toString() };
		for (int i = 0; i < kv.length; i += 2) {
			p.setProperty(kv[i], kv[i + 1]);
		}
		try (OutputStream os = Files.newOutputStream(dir.resolve("ftp.xml"))) {
			p.storeToXML(os, null);
		}
		// The loaders find the config through this system property, so it is set before they run,
		// and all four run before startSocket.
		System.setProperty("ftp.config", dir.resolve("ftp.xml").toString());
		StartFileServer.loadFtpConfig();
		StartFileServer.loadUserConfig();
		StartFileServer.loadFileConfig();
		StartFileServer.loadSystemConfig();
		StartFileServer.startSocket();
		TargetFtpServer.start(ftpPort, dir.resolve("target").toString(), "u", "p");
	}

	static FileMsgBean login(FtpConnector c, String flag, String uid, String pw, String name, boolean scrt) throws Exception {
		FileMsgBean b = new FileMsgBean();
		b.setFileMsgFlag(flag);
		b.setUid(uid);
		b.setPasswd(pw);
		b.setFileName(name);
		b.setScrtFlag(scrt);
		c.writeHead(b);
		// The reply is read into the same bean, so its fields replace those of the request.
		c.readHead(b);
		return b;
	}

	static boolean login(String flag, String uid, String pw, String name) throws Exception {
		FtpConnector c = new FtpConnector("127.0.0.1", port);
		boolean ok = login(c, flag, uid, pw, name, false).isAuthFlag();
		c.close();
		return ok;
	}

	/** 分片上传，返回最后的应答 */
	static FileMsgBean put(String name, byte[] data, boolean scrt, String md5, String tarSys) throws Exception {
		FtpConnector c = new FtpConnector("127.0.0.1", port);
		FileMsgBean b = login(c, "101", "esb", "pw1", name, scrt);
		assertTrue(b.isAuthFlag());
		int n = b.getPieceNum();
		// Runs at least once, then continues while the reply flag is 000000. With pieceNum 1000,
		// 3500 bytes go as four slices, and only the one for 3000 to 3500 is marked lastPiece. An
		// error flag ends the loop, and that reply is returned.
		for (int off = 0; "000000".equals(b.getFileMsgFlag()) || off == 0; off += n) {
			b.setFileMsgFlag("201");
			b.setTarSysName(tarSys);
			b.setTarFileName("up.txt");
			b.setFileCont(Arrays.copyOfRange(data, off, Math.min(data.length, off + n)));
			b.setLastPiece(off + n >= data.length);
			b.setMd5(md5);
			c.writeHead(b);
			c.writeCont(b);
			c.readHead(b);
			if (b.isLastPiece()) {
				break;
			}
		}
		c.close();
		return b;
	}

	/** 分片下载，成功时fileCont为整个文件 */
	static FileMsgBean get(String name, boolean scrt, String tarSys) throws Exception {
		FtpConnector c = new FtpConnector("127.0.0.1", port);
		FileMsgBean b = login(c, "102", "esb", "pw1", name, scrt);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		do {
			b.setFileMsgFlag("202");
			b.setTarSysName(tarSys);
			b.setTarFileName("down.txt");
			c.writeHead(b);
			c.readHead(b);
			// An error flag stops the loop before readCont, so the bean is returned with an empty
			// fileCont.
			if (!"000000".equals(b.getFileMsgFlag())) {
				break;
			}
			c.readCont(b);
			out.write(b.getFileCont());
		} while (!b.isLastPiece());
		c.close();
		// The last piece's content is replaced by all the pieces joined.
		b.setFileCont(out.toByteArray());
		return b;
	}

	/** 发送一个报文头，返回应答 */
	static FileMsgBean send(String flag, String name) throws Exception {
		FtpConnector c = new FtpConnector("127.0.0.1", port);
		FileMsgBean b = new FileMsgBean();
		b.setFileMsgFlag(flag);
		b.setFileName(name);
		// No login here; only the header goes out, marked as the last piece.
		b.setLastPiece(true);
		c.writeHead(b);
		c.readHead(b);
		c.close();
		return b;
	}

	static byte[] data(int len) {
		byte[] d = new byte[len];
		// Seeded by len, so equal lengths give equal bytes; the tests rebuild expected content by
		// calling data again.
		new Random(len).nextBytes(d);
		return d;
	}

	@Test
	void loginRewritesPlainPasswords() throws Exception {
		assertTrue(login("101", "esb", "pw1", "/a.txt"));
		assertFalse(login("101", "esb", "bad", "/a.txt"));
		String users = Files.readString(dir.resolve("user.xml"));
		// After the first login, user.xml holds the password in ${3DES} form, and after a reload
		// from that file pw1 is still accepted.
		assertTrue(users.contains("${3DES}") && !users.contains("pw1"), users);
		AuthFactory.reload();
		assertTrue(login("102", "esb", "pw1", "/a.txt"));
	}

	@Test
	void loginWithoutReadGrant() throws Exception {
		// guest has R only under /pub/.
		assertFalse(login("102", "guest", "pw2", "/secret/a.txt"));
	}

	@Test
	void uploadEncryptedPiecesAndDownload() throws Exception {
		byte[] d = data(3500);
		// Uploaded with scrt true, then read back with scrt false and with scrt true; both must
		// give the same bytes, and the MD5 must match.
		assertEquals("000000", put("/up/a.bin", d, true, DigestUtils.md5Hex(d), null).getFileMsgFlag());
		FileMsgBean b = get("/up/a.bin", false, null);
		assertArrayEquals(d, b.getFileCont());
		assertEquals(DigestUtils.md5Hex(d), b.getMd5());
		assertArrayEquals(d, get("/up/a.bin", true, null).getFileCont());
	}

	@Test
	void uploadWithWrongMd5IsRefused() throws Exception {
		FileMsgBean b = put("/up/bad.bin", data(1500), false, "0123", null);
		assertEquals("EFS0013", b.getFileMsgFlag());
		// 1500 bytes go as two pieces; the bad MD5 must leave neither the file nor a .tmp file.
		assertFalse(Files.exists(files.resolve("up/bad.bin")) || Files.exists(files.resolve("up/bad.bin.tmp")));
	}

	@Test
	void downloadOfMissingFileAnswersError() throws Exception {
		assertEquals("EFS0012", get("/nofile.bin", false, null).getFileMsgFlag());
	}

	@Test
	void deleteFile() throws Exception {
		Files.createDirectories(files.resolve("del"));
		Files.write(files.resolve("del/x.txt"), data(10));
		assertEquals("000000", send("203", "/del/x.txt").getFileMsgFlag());
		assertFalse(Files.exists(files.resolve("del/x.txt")));
		// A second delete of the same path finds nothing.
		assertEquals("EFS0012", send("203", "/del/x.txt").getFileMsgFlag());
	}

	@Test
	void renameThroughFTPRename() throws Exception {
		Files.createDirectories(files.resolve("base/test"));
		Files.write(files.resolve("base/test/File_1MB.zip"), data(100));
		// FTPRename takes the server port from this property. The assertion expects
		// base/test/File_1MB.zip to end up at 2056PG1101 under the file home.
		System.setProperty("ftp.rename.port", "" + port);
		FTPRename.main(new String[0]);
		assertArrayEquals(data(100), Files.readAllBytes(files.resolve("2056PG1101")));
	}

	@Test
	void f5ProbeAndSwitch() throws Exception {
		assertEquals("隔离成功", send("207", null).getFileMsgFlag());
		// F5Status is refreshed from judgeF5Status by hand before each 205, so that 205 reports
		// the state just set by 207 or 206.
		F5Status.getInstance().setRunning(F5DetecteMonitor.judgeF5Status());
		assertEquals("FAILED", send("205", null).getFileMsgFlag());
		Thread.sleep(1001); // F5状态文件按修改时间缓存
		assertEquals("恢复正常运行成功", send("206", null).getFileMsgFlag());
		F5Status.getInstance().setRunning(F5DetecteMonitor.judgeF5Status());
		assertEquals("SUCCESSED", send("205", null).getFileMsgFlag());
	}

	@Test
	void uploadToAndDownloadFromTargetSystem() throws Exception {
		byte[] d = data(2500);
		// put and get always send tarFileName up.txt and down.txt, so the target files are
		// target/up.txt and target/down.txt whatever the local name.
		assertEquals("000000", put("/t/up.txt", d, false, DigestUtils.md5Hex(d), "TARGET").getFileMsgFlag());
		Path up = dir.resolve("target/up.txt");
		// Polls up to 50 times at 100 ms for the target file to reach full size, since the copy
		// may finish after the reply.
		for (int i = 0; i < 50 && !(Files.exists(up) && Files.size(up) == d.length); i++) {
			Thread.sleep(100);
		}
		assertArrayEquals(d, Files.readAllBytes(up));
		Files.delete(up); // 再次上传未通过MD5校验：分片未收完时不把本地旧文件传到目标系统
		assertEquals("EFS0013", put("/t/up.txt", data(2600), false, "0123", "TARGET").getFileMsgFlag());
		assertFalse(Files.exists(up));
		Files.write(dir.resolve("target/down.txt"), data(1200));
		assertArrayEquals(data(1200), get("/t/down.txt", false, "TARGET").getFileCont());
	}

	@Test
	void downloadFromPeerServer() throws Exception {
		Files.createDirectories(files.resolve("p"));
		Files.write(files.resolve("p/x.bin"), data(2100));
		// PEER resolves to this same server, so the name with @PEER is served from files/p/x.bin.
		assertArrayEquals(data(2100), get("/p/x.bin@PEER", false, null).getFileCont());
	}
}
