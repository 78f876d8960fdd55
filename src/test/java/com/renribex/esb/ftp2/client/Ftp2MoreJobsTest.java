/*
 * Runs the ftp2 client's transfer jobs against Ftp2StandInServer instances on loopback and checks
 * the bytes each one stores under its root: stream put and get, a large get that is interrupted
 * and then resumed, directory uploads with a success and fail summary, single-exchange small puts,
 * multi-node put and get with a report for each attempt, and the FtpClient folder scanner. Setup
 * writes a properties file, builds a separate FtpClientConfig by reflection, and swaps it into the
 * class's static instance field. Every test uses that one config object, and reset undoes the
 * setters the tests change so test order does not matter.
 */
package com.renribex.esb.ftp2.client;

import static org.junit.jupiter.api.Assertions.*;

import com.renribex.esb.ftp.common.error.FtpErrCode;
import com.renribex.esb.ftp.common.error.FtpException;
import com.renribex.esb.ftp.common.msg.FileMsgBean;
import com.renribex.esb.ftp2.client.file.EsbFile;
import com.renribex.esb.ftp2.client.report.FtpGetReport;
import com.renribex.esb.ftp2.client.report.FtpPutReport;

import ftp2.standin.Ftp2StandInServer;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** ftp2 客户端：大文件、目录、小文件、多节点切换、目录扫描，对 ftp2 替身服务器 */
class Ftp2MoreJobsTest {

	/**
	 * One temp directory for the whole class. It holds the config file, the local source files and
	 * each server's root (dir/A, dir/B, dir/C), so stored() can read what server A wrote.
	 */
	@TempDir
	static Path dir;
	/**
	 * Server A is the node the default server list points at. reset puts the list back to only A
	 * after each test.
	 */
	static Ftp2StandInServer a;
	static FtpClientConfig config;
	/**
	 * Reflective handle to FtpClientConfig's static singleton field, and the value it held before
	 * this class installed its own. stop writes that value back so other test classes see their
	 * own config.
	 */
	static Field instance;
	static Object oldInstance;

	@BeforeAll
	static void start() throws Exception {
		// A must be running before the properties are written, because servers.connect is built
		// from addr(a).
		a = server("A");
		Path cfg = dir.resolve("FtpClientConfig.properties");
		// vsysmap is what makes "vsys1" resolve to "REAL1" in the multi-node test. uid, passwd and
		// destSaNode match what server() gives each server.
		Files.writeString(cfg, "servers.connect=" + addr(a) + "\nuid=ftp2user\npasswd=ftp2pass\nlocalSaNode=CLIENT01"
				+ "\ndestSaNode=FTP2SRV\nbigSize=1\nfailretrytimes=0\nvsysmap={\"vsys1\":\"REAL1\"}\n");
		// 本类自用一份配置(单例由各测试类共用，结束时还原)
		FtpClientConfig.setConfFilePath(cfg.toString());
		// Builds a separate instance through the declared no-arg constructor instead of using the
		// shared singleton.
		Constructor<FtpClientConfig> c = FtpClientConfig.class.getDeclaredConstructor();
		c.setAccessible(true);
		config = c.newInstance();
		instance = FtpClientConfig.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// Saves the current singleton before installing this class's config, so stop can restore
		// it.
		oldInstance = instance.get(null);
		instance.set(null, config);
	}

	@AfterAll
	static void stop() throws Exception {
		// Restores the saved singleton first, so it is back even though later steps here only stop
		// the server.
		instance.set(null, oldInstance);
		a.stop();
	}

	@AfterEach
	void reset() {
		// Tests change these four settings: useSA is turned off in two tests, passwd is set wrong
		// in one, serverIp points at B or C in others, and forTest stays true if the large-get
		// test fails before clearing it.
		config.setUseSA(true);
		config.setPasswd("ftp2pass");
		config.setServerIp(List.of(addr(a)));
		FtpLargeGet.forTest = false;
	}

	/**
	 * The user entry and sa.node match the config's uid, passwd and destSaNode. pieceNum 65536
	 * matches the piece multiples the large-get test checks (.tmp length 65536*2).
	 */
	static Ftp2StandInServer server(String name) throws Exception {
		Properties p = new Properties();
		p.setProperty("root", dir.resolve(name).toString());
		p.setProperty("pieceNum", "65536");
		p.setProperty("sa.node", "FTP2SRV");
		p.setProperty("user.ftp2user", "ftp2pass");
		Ftp2StandInServer s = new Ftp2StandInServer(p);
		s.start();
		return s;
	}

	static String addr(Ftp2StandInServer s) {
		return "127.0.0.1:" + s.getNamePort();
	}

	/**
	 * The Random is seeded with the size, so equal sizes give equal bytes. The 6-byte f1.txt made
	 * later in the scanner test therefore differs from the first 100-byte one. mkdirs lets nested
	 * names such as tree/sub/deeper/c.bin work.
	 */
	static File newFile(String name, int size) throws Exception {
		byte[] b = new byte[size];
		new Random(size).nextBytes(b);
		File f = dir.resolve(name).toFile();
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), b);
		return f;
	}

	/**
	 * Maps an absolute remote path to server A's root by dropping the leading slash. For example,
	 * "/big/big.bin" becomes dir/A/big/big.bin. This only fits paths that start with "/" and only
	 * server A.
	 */
	static File stored(String remote) {
		return dir.resolve("A").resolve(remote.substring(1)).toFile();
	}

	static void assertSameBytes(File expected, File actual) throws Exception {
		assertArrayEquals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath()));
	}

	/**
	 * The result is whatever doPutFile returns: the remote path for a single file, or
	 * "success:n|fail:{...}" for a directory, as the tests assert. close runs in finally, so the
	 * connection is released even when doPutFile throws.
	 */
	static String put(String local, String remote) throws FtpException {
		FtpPut put = new FtpPut(local, remote, "1000001", 0, config);
		try {
			return put.doPutFile();
		} finally {
			put.close();
		}
	}

	@Test
	void fileAboveBigSizeGoesAsStreamThroughFtpPutAndFtpGet() throws Exception {
		config.setUseSA(false);
		// 1024*1024 + 5000 = 1053576 bytes.
		File src = newFile("big.bin", 1024 * 1024 + 5000);
		assertEquals("/big/big.bin", put(src.getPath(), "/big/big.bin"));
		assertSameBytes(src, stored("/big/big.bin"));
		File back = dir.resolve("big.back").toFile();
		FtpGet get = new FtpGet("/big/big.bin", back.getPath(), "1000001", 1, config);
		assertTrue(get.doGetFile());
		get.close();
		assertSameBytes(src, back);
	}

	@Test
	void largePutThenStoppedLargeGetResumes() throws Exception {
		// 65536*5 + 123 = 327803 bytes: five full 65536-byte pieces plus a 123-byte tail.
		File src = newFile("l.bin", 65536 * 5 + 123);
		assertEquals("/l.bin", new FtpLargePut(src.getPath(), "/l.bin", "1000001", 1, config).doPutFile());
		assertSameBytes(src, stored("/l.bin"));

		File back = dir.resolve("l.back").toFile();
		File wjcs = new File(back + ".wjcs");
		// The test flags are set only for the first getter and cleared before the resumed one.
		FtpLargeGet.forTest = true;
		FtpLargeGet.sleepSeconds = 1;
		FtpLargeGet first = new FtpLargeGet("/l.bin", back.getPath(), "1000001", 1, config);
		AtomicReference<Exception> failure = new AtomicReference<>();
		// doGetFile runs on its own thread so the main thread can close the getter while the
		// download is in progress. Any exception is kept in failure for the assertion below.
		Thread t = new Thread(() -> {
			try {
				first.doGetFile();
			} catch (Exception e) {
				failure.set(e);
			}
		});
		t.start();
		// Polls for up to 100 × 50 ms = 5 s, until the .wjcs progress file exists and starts with
		// "idx=2".
		for (int i = 0; i < 100 && !(wjcs.exists() && Files.readString(wjcs.toPath()).startsWith("idx=2")); i++) {
			Thread.sleep(50);
		}
		// After the close, the getter must end with FtpException and leave no final file. The .tmp
		// must hold exactly two pieces, 65536*2 = 131072 bytes.
		first.close(); // 客户端中途断开
		t.join(5000);
		assertInstanceOf(FtpException.class, failure.get());
		assertFalse(back.exists());
		assertEquals(65536 * 2, new File(back + ".tmp").length());

		FtpLargeGet.forTest = false;
		// A fresh getter in normal mode must produce identical bytes and remove the .wjcs file
		// once it finishes.
		FtpLargeGet again = new FtpLargeGet("/l.bin", back.getPath(), "1000001", 1, config);
		assertTrue(again.doGetFile());
		again.close();
		assertSameBytes(src, back);
		assertFalse(wjcs.exists());
	}

	@Test
	void directoryTreeAndEmptyDirectoryArrive() throws Exception {
		File a1 = newFile("tree/a.txt", 10);
		File c1 = newFile("tree/sub/deeper/c.bin", 70000);
		newFile("tree/sub/b.txt", 3);
		// Putting dir/tree to /d keeps the folder name, so files land under /d/tree/.... All three
		// files are counted as successes.
		assertEquals("success:3|fail:{}", put(a1.getParent(), "/d"));
		assertSameBytes(a1, stored("/d/tree/a.txt"));
		assertSameBytes(c1, stored("/d/tree/sub/deeper/c.bin"));
		assertTrue(stored("/d/tree/sub/b.txt").isFile());

		File empty = dir.resolve("empty").toFile();
		empty.mkdir();
		// As the assertions check, the empty directory counts as one success and appears as /empty
		// at the server root, not under /e.
		assertEquals("success:1|fail:{}", put(empty.getPath(), "/e"));
		assertTrue(stored("/empty").isDirectory());
	}

	@Test
	void directoryFilesThatFailEndUpInTheFailList() throws Exception {
		File f = newFile("t2/x.txt", 10);
		// On server C only the data node is stopped. With C as the only server, the upload of
		// x.txt fails.
		Ftp2StandInServer c = server("C");
		c.stopDataNode();
		try {
			config.setServerIp(List.of(addr(c)));
			// The fail entry is the file's path relative to the uploaded folder's parent,
			// t2/x.txt.
			assertEquals("success:0|fail:{t2/x.txt}", put(f.getParent(), "/t2"));
			Properties p = new Properties();
			p.setProperty("bakDir", dir.toString());
			new ClientTask(f, p).run(); // 上传失败的文件留在原处，不归档
			assertTrue(f.exists());
		} finally {
			c.stop();
		}
	}

	@Test
	void smallFileGoesInOne301Exchange() throws Exception {
		File src = newFile("s.bin", 20000);
		FileMsgBean bean = new FileMsgBean();
		bean.setUid(config.getUid());
		bean.setPasswd(config.getPasswd());
		bean.setFileName("/small/s.bin");
		FtpPutReport report = new FtpPutReport();
		// The bean carries the credentials and the remote name that FtpPut would otherwise fill
		// in. report is filled by doPutFile and checked afterwards.
		PutFile4Small small = new PutFile4Small(bean, new EsbFile(src.getPath(), 2), config);
		assertEquals("/small/s.bin", small.doPutFile(report));
		small.close();
		assertTrue(report.isSussPutFile());
		assertSameBytes(src, stored("/small/s.bin"));
	}

	@Test
	void multiPutAndGetSucceedOnTheNodeThatIsUp() throws Exception {
		// B is started and then stopped, so its address has nothing listening. The list puts B
		// first and A second.
		Ftp2StandInServer b = server("B");
		b.stop();
		config.setServerIp(List.of(addr(b), addr(a)));
		File src = newFile("m.txt", 5000);
		MultiFtpPut put = new MultiFtpPut("vsys1", src.getPath(), "/m/m.txt", "1000001", "TGT", 0, config);
		assertEquals("/m/m.txt", put.doPutFile());
		// "REAL1" comes from the vsysmap entry in the config file.
		assertEquals("REAL1", put.getSysName());
		// Only the last report is checked, because a failed attempt on B may come first.
		assertTrue(put.getReportList().get(put.getReportList().size() - 1).isSussPutFile());
		assertSameBytes(src, stored("/m/m.txt"));

		File back = dir.resolve("m.back").toFile();
		MultiFtpGet get = new MultiFtpGet("vsys1", "/m/m.txt", back.getPath(), 0, config);
		get.setTranCode("1000001");
		assertTrue(get.doGetFile());
		assertSameBytes(src, back);
	}

	/**
	 * The timeout runs in a separate thread, so a client that hangs on the auth error fails the
	 * test instead of blocking it.
	 */
	@Test
	@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void wrongPasswordEndsMultiPutAndGetWithTheAuthError() throws Exception {
		config.setUseSA(false);
		config.setPasswd("wrong");
		MultiFtpPut put = new MultiFtpPut("sys", newFile("w.txt", 10).getPath(), "/w.txt", "1000001", null, 0, config);
		assertEquals(FtpErrCode.AuthUserFailed, assertThrows(FtpException.class, put::doPutFile).getCode());
		MultiFtpGet get = new MultiFtpGet("sys", "/w.txt", dir.resolve("w.back").toString(), 0, config);
		assertEquals(FtpErrCode.AuthUserFailed, assertThrows(FtpException.class, get::doGetFile).getCode());
	}

	@Test
	void failedDataNodeIsRetriedAndEachAttemptReported() throws Exception {
		File src = newFile("f.txt", 3000);
		// The file is first stored on A, which is the only node in the default list.
		put(src.getPath(), "/f.txt");
		Ftp2StandInServer c = server("C");
		c.stopDataNode(); // 名字节点仍应答，交出的数据节点不通
		try {
			config.setServerIp(List.of(addr(c), addr(a)));
			File back = dir.resolve("f.back").toFile();
			MultiFtpGet get;
			int n = 0;
			// Each pass builds a new getter. The loop stops when one get produced more than one
			// report (the first attempt hit C), or after 30 tries.
			do { // 节点随机选择：直到有一次先选到故障节点
				get = new MultiFtpGet("sys", "/f.txt", back.getPath(), 0, config);
				assertTrue(get.doGetFile());
			} while (get.getReportList().size() == 1 && ++n < 30);
			List<FtpGetReport> reports = get.getReportList();
			// The first report is the failed attempt on C's data node, marked with
			// SocketConnectError. The last report is the successful get from A.
			assertFalse(reports.get(0).isSussConnect());
			assertEquals(FtpErrCode.SocketConnectError, reports.get(0).getErrCode());
			assertTrue(reports.get(reports.size() - 1).isSussGetFile());
			assertSameBytes(src, back);
		} finally {
			c.stop();
		}
	}

	@Test
	void scannerUploadsFilesOfConfiguredFoldersAndMovesThemToBakDir() throws Exception {
		// Layout: scan/in has two files, a .wjcs file and a dir.cfg giving tranCode and bakDir.
		// scan/other has a file but no dir.cfg. scan/gone has only a copy of the dir.cfg.
		Path scan = dir.resolve("scan");
		File bak = dir.resolve("bak").toFile();
		bak.mkdirs();
		File f1 = newFile("scan/in/f1.txt", 100);
		newFile("scan/in/f2.txt", 200);
		newFile("scan/in/f2.txt.wjcs", 5);
		newFile("scan/other/z.txt", 5);
		Files.writeString(scan.resolve("in/dir.cfg"), "tranCode=1000001\nbakDir=" + bak.getPath());
		Files.copy(scan.resolve("in/dir.cfg"), Files.createDirectories(scan.resolve("gone")).resolve("dir.cfg"));
		byte[] b1 = Files.readAllBytes(f1.toPath());
		// The scanner started by main keeps running, so its thread is a daemon and won't keep the
		// JVM alive after the tests.
		Thread t = new Thread(() -> FtpClient.main(new String[] { scan.toString(), "1000", "2" }));
		t.setDaemon(true);
		t.start();
		// Waits up to 200 × 50 ms = 10 s for both files to reach bak, then 200 ms more before
		// checking.
		for (int i = 0; i < 200 && !(new File(bak, "f1.txt").exists() && new File(bak, "f2.txt").exists()); i++) {
			Thread.sleep(50);
		}
		Thread.sleep(200);
		// Uploaded files go to the server root under their plain names. The original is moved out
		// of the folder, and dir.cfg stays. The .wjcs file and the folder without a dir.cfg are
		// not uploaded.
		assertArrayEquals(b1, Files.readAllBytes(stored("/f1.txt").toPath()));
		assertArrayEquals(b1, Files.readAllBytes(new File(bak, "f1.txt").toPath()));
		assertTrue(stored("/f2.txt").isFile());
		assertFalse(f1.exists());
		assertTrue(scan.resolve("in/dir.cfg").toFile().exists());
		assertFalse(stored("/f2.txt.wjcs").exists());
		assertFalse(stored("/z.txt").exists());
		// Deletes a configured subfolder during the scan. The new 6-byte f1.txt reaching bak
		// afterwards shows the scan went on and replaced the earlier bak copy.
		Files.delete(scan.resolve("gone/dir.cfg")); // 扫描中的子目录被删除后扫描继续
		Files.delete(scan.resolve("gone"));
		Thread.sleep(1500);
		byte[] b2 = Files.readAllBytes(newFile("scan/in/f1.txt", 6).toPath());
		for (int i = 0; i < 200 && f1.exists(); i++) {
			Thread.sleep(50);
		}
		assertArrayEquals(b2, Files.readAllBytes(new File(bak, "f1.txt").toPath()));
	}
}
