/*
 * Runs Ftp2StandInServer on a temp store with a 4096 pieceNum and one user, writes a client
 * properties file naming its name port, and drives FtpPut and FtpGet through the shared
 * FtpClientConfig instance. Tests change that singleton and FtpPut's static fields, so reset puts
 * them back after each test. Results are checked against the files under store.
 */
package com.renribex.esb.ftp2.client;

import static org.junit.jupiter.api.Assertions.*;

import com.renribex.esb.ftp.common.error.FtpErrCode;
import com.renribex.esb.ftp.common.error.FtpException;

import ftp2.standin.Ftp2StandInServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** ftp2 客户端经 FtpPut/FtpGet 对 ftp2 替身服务器的上传下载 */
class Ftp2ClientTest {

	@TempDir
	static Path dir;
	static Properties serverCfg = new Properties();
	static Ftp2StandInServer server;
	static FtpClientConfig config;

	@BeforeAll
	static void start() throws Exception {
		serverCfg.setProperty("root", dir.resolve("store").toString());
		serverCfg.setProperty("pieceNum", "4096");
		serverCfg.setProperty("sa.node", "FTP2SRV");
		serverCfg.setProperty("user.ftp2user", "ftp2pass");
		server = new Ftp2StandInServer(serverCfg);
		server.start();
		// The ports are recorded after start, so a server built again from serverCfg, as in
		// interruptAfterTwoPieces, can take the same ports the client config already names.
		serverCfg.setProperty("name.port", String.valueOf(server.getNamePort()));
		serverCfg.setProperty("data.port", String.valueOf(server.getDataPort()));
		String addr = "127.0.0.1:" + server.getNamePort();
		Files.writeString(dir.resolve("FtpClientConfig.properties"), "servers.connect=" + addr
				+ "\nuid=ftp2user\npasswd=ftp2pass\nlocalSaNode=CLIENT01\ndestSaNode=FTP2SRV\nbigSize=100\n");
		// The file path is set before getInstance is called; the server list and uid are then also
		// set directly on the instance.
		FtpClientConfig.setConfFilePath(dir.resolve("FtpClientConfig.properties").toString());
		config = FtpClientConfig.getInstance();
		config.setServerIp(List.of(addr));
		config.setUid("ftp2user");
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	@AfterEach
	void reset() {
		config.setUseSA(true);
		config.setPasswd("ftp2pass");
		FtpPut.forTest = false;
		FtpPut.sleepSeconds = 5;
	}

	private static File newFile(String name, int size) throws Exception {
		byte[] b = new byte[size];
		// Seeded by size, so equal sizes give equal content.
		new Random(size).nextBytes(b);
		File f = dir.resolve(name).toFile();
		Files.write(f.toPath(), b);
		return f;
	}

	private static String put(File f, String remote, int scrtFlag) throws FtpException {
		FtpPut put = new FtpPut(f.getPath(), remote, "1000001", scrtFlag, config);
		try {
			return put.doPutFile();
		} finally {
			put.close();
		}
	}

	private static File stored(String remote) {
		// Drops the leading / and resolves the path under the server's store root.
		return dir.resolve("store").resolve(remote.substring(1)).toFile();
	}

	@ParameterizedTest
	@CsvSource({ "false,0", "false,1", "true,0", "true,1" })
	void putThenGetMovesPiecesByteIdentical(boolean sa, int scrtFlag) throws Exception {
		config.setUseSA(sa);
		// 3 × 4096 + 777 bytes, run once for each combination of useSA and scrtFlag 0 or 1.
		File src = newFile("p" + sa + scrtFlag + ".bin", 4096 * 3 + 777);
		String remote = "/in/p" + sa + scrtFlag + ".bin";
		// doPutFile returns the remote path on success.
		assertEquals(remote, put(src, remote, scrtFlag));
		assertArrayEquals(Files.readAllBytes(src.toPath()), Files.readAllBytes(stored(remote).toPath()));

		File back = dir.resolve("back" + sa + scrtFlag + ".bin").toFile();
		FtpGet get = new FtpGet(remote, back.getPath(), "1000001", scrtFlag, config);
		assertTrue(get.doGetFile());
		get.close();
		assertArrayEquals(Files.readAllBytes(src.toPath()), Files.readAllBytes(back.toPath()));
	}

	@Test
	void wrongPasswordFailsWithAuthError() throws Exception {
		config.setUseSA(false);
		config.setPasswd("wrong");
		FtpException e = assertThrows(FtpException.class, () -> put(newFile("w.bin", 100), "/w.bin", 0));
		assertEquals(FtpErrCode.AuthUserFailed, e.getCode());
		// A failed login must leave nothing stored.
		assertFalse(stored("/w.bin").exists());
	}

	@Test
	void missingRemoteFileMakesGetReturnFalse() throws Exception {
		FtpGet get = new FtpGet("/no/such.bin", dir.resolve("none.bin").toString(), "1000001", 0, config);
		assertFalse(get.doGetFile());
		get.close();
		// No local file may be created for a missing remote one.
		assertFalse(dir.resolve("none.bin").toFile().exists());
	}

	@Test
	void compressedUploadArrivesAsZipOfTheOriginal() throws Exception {
		File src = newFile("z.bin", 4096 * 2 + 5);
		// scrtFlag 2 stores a zip holding one entry named after the source, and the local
		// .wjcs.zip must be gone afterwards.
		put(src, "/z.bin", 2);
		try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(stored("/z.bin").toPath()))) {
			assertEquals("z.bin", zin.getNextEntry().getName());
			assertArrayEquals(Files.readAllBytes(src.toPath()), zin.readAllBytes());
		}
		assertFalse(new File(src + ".wjcs.zip").exists());
	}

	/** 上传两个分片后服务器停止，上传失败并留下 .wjcs；服务器在同一端口重启 */
	private File interruptAfterTwoPieces(String name) throws Exception {
		config.setUseSA(false);
		// 4 × 4096 + 10 bytes, so pieces are still left to send when the .wjcs shows idx=2.
		File src = newFile(name, 4096 * 4 + 10);
		File wjcs = new File(src + ".wjcs");
		AtomicReference<Exception> failure = new AtomicReference<>();
		FtpPut.forTest = true;
		FtpPut.sleepSeconds = 1;
		Thread t = new Thread(() -> {
			try {
				put(src, "/" + name, 0);
			} catch (Exception e) {
				failure.set(e);
			}
		});
		t.start();
		// Waits up to 100 times at 50 ms for the .wjcs to record idx=2, then stops the server
		// while the upload thread is running.
		for (int i = 0; i < 100 && !(wjcs.exists() && Files.readString(wjcs.toPath()).contains("idx=2")); i++) {
			Thread.sleep(50);
		}
		server.stop();
		t.join(5000);
		FtpPut.forTest = false;
		// failure stays null if the upload succeeded, and this assertion then fails.
		assertInstanceOf(FtpException.class, failure.get());
		assertTrue(wjcs.exists());
		server = new Ftp2StandInServer(serverCfg);
		server.start();
		return src;
	}

	@Test
	void uploadStoppedAfterTwoPiecesResumesFromWjcs() throws Exception {
		File src = interruptAfterTwoPieces("r.bin");
		// A second put of the same source must complete against the restarted server and then
		// remove the .wjcs.
		assertEquals("/r.bin", put(src, "/r.bin", 0));
		assertArrayEquals(Files.readAllBytes(src.toPath()), Files.readAllBytes(stored("/r.bin").toPath()));
		assertFalse(new File(src + ".wjcs").exists());
	}
}
