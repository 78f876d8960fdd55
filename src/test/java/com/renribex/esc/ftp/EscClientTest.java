/*
 * Runs the esc client's upload and download classes end to end against an in-process
 * EscDataNodeStub and checks the bytes that arrive. The node stores files under a temporary
 * folder. One node, one client config pointing at its port and one 5300-byte sample are set up
 * once in start and shared by every test. Because of that sharing, tests that swap a node handler
 * put the default one back in finally. The static network throttle is also reset after each test.
 * The tests cover transfer modes, snappy compression, resume after an interrupted transfer,
 * row-count checks, byte-array streams, asynchronous callbacks and error codes.
 */
package com.renribex.esc.ftp;

import static org.junit.jupiter.api.Assertions.*;

import com.renribex.esb.ftp.common.error.FtpException;
import com.renribex.esc.ftp.client.FtpClientConfig;
import com.renribex.esc.ftp.client.download.FtpGet;
import com.renribex.esc.ftp.client.download.FtpGetStream;
import com.renribex.esc.ftp.client.file.EscFileStream;
import com.renribex.esc.ftp.client.ftp.FtpBack;
import com.renribex.esc.ftp.client.ftp.FtpParam;
import com.renribex.esc.ftp.client.helper.NetworkSpeedCtrlHelper;
import com.renribex.esc.ftp.client.upload.FtpPut;
import com.renribex.esc.ftp.client.upload.FtpPutStream;
import com.renribex.esc.ftp.comm.chunk.ChunkType;
import com.renribex.esc.ftp.comm.dto.FileDownloadAuthReqDto;
import com.renribex.esc.ftp.comm.dto.FileDownloadDataRspDto;
import com.renribex.esc.ftp.datanode.EscDataNodeStub;
import com.renribex.esc.ftp.datanode.FileDownloadHandler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.digest.DigestUtils;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** esc 客户端对 esc 数据节点替身：上传、下载、续传、流、异步、认证与错误应答 */
class EscClientTest {

	@TempDir
	static Path dir;
	/**
	 * This node is started once and shared by every test. A test that calls register changes it
	 * for all later tests until that test restores the default handler.
	 */
	static EscDataNodeStub node;
	static Path store;
	/**
	 * Client config shared by most tests. The password tests load their own instance with
	 * getInstance instead of changing this one.
	 */
	static FtpClientConfig config;
	/** 5 块多一点（替身每块 1000 字节），前半可压缩 */
	static byte[] data = new byte[5300];

	@BeforeAll
	static void start() throws Exception {
		// Seed 7 makes the random bytes the same on every run. The loop then overwrites bytes 0 to
		// 2499 with the cycle a, b, c, which leaves 2800 random bytes at the end.
		new Random(7).nextBytes(data);
		for (int i = 0; i < 2500; i++) {
			data[i] = (byte) ('a' + i % 3);
		}
		store = dir.resolve("store");
		// The node serves files from store and accepts uid esb with password esb123. With pieceNum
		// 1000, the 5300 bytes travel as five full pieces and one piece of 300.
		Properties p = new Properties();
		p.setProperty("root", store.toString());
		p.setProperty("user.esb", "esb123");
		p.setProperty("pieceNum", "1000");
		node = new EscDataNodeStub(p);
		// No port property is set, so the stub binds a free port chosen by the system and returns
		// it.
		int port = node.start();
		// 随包配置，只换端口
		String shipped = new String(Files.readAllBytes(Paths.get("002_renribex/conf/FtpClientConfig.properties")), StandardCharsets.UTF_8);
		Path cfg = dir.resolve("FtpClientConfig.properties");
		Files.write(cfg, shipped.replace("127.0.0.1:18021", "127.0.0.1:" + port).getBytes(StandardCharsets.UTF_8));
		config = FtpClientConfig.getInstance(cfg.toString());
	}

	@AfterAll
	static void stop() {
		node.stop();
	}

	@AfterEach
	void resetSpeed() {
		// NetworkSpeedCtrlHelper keeps its sleep time in static state. Without this reset, a test
		// that fails before its own reset would slow every later test.
		NetworkSpeedCtrlHelper.reset();
	}

	/**
	 * Writes content to a new file in the temp folder and returns its path, which the tests use as
	 * an upload source.
	 */
	private Path local(String name, byte[] content) throws Exception {
		Path f = dir.resolve(name);
		Files.write(f, content);
		return f;
	}

	@Test
	void putAndGetFileInEveryMode() throws Exception {
		Path src = local("src.bin", data);
		// Each upload mode writes its own remote file, in/m0.bin to in/m3.bin, which the download
		// loop below reads back. doPutFile returns the path of the stored file on the node, and
		// that file is compared byte for byte.
		for (int mode = 0; mode < 4; mode++) {
			String path = new FtpPut(src.toString(), "in/m" + mode + ".bin", "1234567", mode, config).doPutFile();
			assertArrayEquals(data, Files.readAllBytes(Paths.get(path)), "上传模式 " + mode);
		}
		// Snappy is chosen with setCompressMode rather than a mode number, on both the upload and
		// the download of in/snappy.bin.
		FtpPut snappyPut = new FtpPut(src.toString(), "in/snappy.bin", "1234567", config);
		snappyPut.setCompressMode("snappy");
		assertArrayEquals(data, Files.readAllBytes(Paths.get(snappyPut.doPutFile())));
		FtpGet snappyGet = new FtpGet("in/snappy.bin", dir.resolve("snappy.bin").toString(), "1234567", config);
		snappyGet.setCompressMode("snappy");
		assertTrue(snappyGet.doGetFile());
		assertArrayEquals(data, Files.readAllBytes(dir.resolve("snappy.bin")));
		// 下载：普通、加密压缩、写线程（4）、写线程加密压缩（7）
		for (int mode : new int[] { 0, 3, 4, 7 }) {
			Path out = dir.resolve("get" + mode + ".bin");
			// mode % 4 picks the file uploaded in the matching low mode: mode 4 reads in/m0.bin
			// and mode 7 reads in/m3.bin.
			assertTrue(new FtpGet("in/m" + mode % 4 + ".bin", out.toString(), "1234567", mode, config).doGetFile());
			assertArrayEquals(data, Files.readAllBytes(out), "下载模式 " + mode);
			// A finished download must leave no .dcfscfg resume file next to its target.
			assertFalse(new File(out + ".dcfscfg").exists());
		}
	}

	@Test
	void interruptedUploadResumesFromDcfscfg() throws Exception {
		Path src = local("resume-up.bin", data);
		// A sleep time of 600 together with doPutFile(1) is expected to stop the upload partway
		// with FTSE3014. The setting is static, so it throttles the whole client.
		NetworkSpeedCtrlHelper.setSleepTime(600);
		FtpException e = assertThrows(FtpException.class, () -> new FtpPut(src.toString(), "in/resume.bin", "1234567", config).doPutFile(1));
		assertEquals("FTSE3014", e.getCode());
		// The interrupted upload keeps its resume state in a .dcfscfg file beside the source. The
		// node keeps exactly one partial temp file, longer than zero and shorter than 5300 bytes.
		assertTrue(new File(src + ".dcfscfg").exists());
		File[] tmps = store.resolve(".dcfstmp").toFile().listFiles();
		assertEquals(1, tmps.length);
		assertTrue(tmps[0].length() > 0 && tmps[0].length() < data.length);

		// The throttle is turned off before the retry. A new FtpPut with the same source and
		// remote name then picks up the saved state.
		NetworkSpeedCtrlHelper.reset();
		String path = new FtpPut(src.toString(), "in/resume.bin", "1234567", config).doPutFile();
		assertArrayEquals(data, Files.readAllBytes(Paths.get(path)));
		// 续写了上次的临时文件（没有新开一个）
		assertEquals(0, store.resolve(".dcfstmp").toFile().listFiles().length);
		// The resume file is removed once the upload succeeds.
		assertFalse(new File(src + ".dcfscfg").exists());
	}

	@Test
	void interruptedDownloadResumesFromDcfstmp() throws Exception {
		Files.createDirectories(store.resolve("out"));
		Files.write(store.resolve("out/big.bin"), data);
		Path out = dir.resolve("resume-get.bin");
		NetworkSpeedCtrlHelper.setSleepTime(600);
		FtpException e = assertThrows(FtpException.class, () -> new FtpGet("out/big.bin", out.toString(), "1234567", config).doGetFile(1));
		assertEquals("FTSE3014", e.getCode());
		// On the download side, the partial data sits in the target path plus .dcfstmp. The
		// .dcfscfg property position equals that file's length, which tells the retry which byte
		// to continue from.
		long part = new File(out + ".dcfstmp").length();
		assertTrue(part > 0 && part < data.length);
		Properties cfg = new Properties();
		cfg.load(Files.newInputStream(Paths.get(out + ".dcfscfg")));
		assertEquals(String.valueOf(part), cfg.getProperty("position"));

		NetworkSpeedCtrlHelper.reset();
		assertTrue(new FtpGet("out/big.bin", out.toString(), "1234567", config).doGetFile());
		assertArrayEquals(data, Files.readAllBytes(out));
		// After success the temp file is gone, leaving the target as the only copy.
		assertFalse(new File(out + ".dcfstmp").exists());
	}

	@Test
	void pieceGetStopsWhenNodeEndsWithoutLastChunk() throws Exception {
		Files.write(store.resolve("end.bin"), data);
		// 数据节点以 end 结束而不标 lastChunk：写线程也要结束
		node.register(ChunkType.FileDownloadDataReq, (s, req) -> s.send(new FileDownloadDataRspDto(), false, true));
		try {
			// assertTimeoutPreemptively runs the call on another thread and fails after 10
			// seconds. A writer thread that never finishes therefore fails this test instead of
			// hanging the build.
			assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(FtpException.class,
					() -> new FtpGet("end.bin", dir.resolve("end.bin").toString(), "1234567", 4, config).doGetFile()));
		} finally {
			// A fresh default handler goes back in finally because the node is shared by every
			// test.
			node.register(ChunkType.FileDownloadDataReq, new FileDownloadHandler());
		}
	}

	@Test
	void getFileSendsRenameFlag() throws Exception {
		Files.write(store.resolve("rn.bin"), data);
		List<Boolean> flags = new ArrayList<Boolean>();
		FileDownloadHandler h = new FileDownloadHandler();
		// Wraps the default handler: it records the rename flag of each auth request, then serves
		// the request normally.
		node.register(ChunkType.FileDownloadAuthReq, (s, req) -> { flags.add(((FileDownloadAuthReqDto) req).isRenameFlag()); h.handle(s, req); });
		try {
			// doGetFile(0, true) is expected to send exactly one auth request with the rename flag
			// set, so the list must hold only true.
			assertTrue(new FtpGet("rn.bin", dir.resolve("rn.bin").toString(), "1234567", config).doGetFile(0, true));
		} finally {
			node.register(ChunkType.FileDownloadAuthReq, h);
		}
		assertEquals(Arrays.asList(true), flags);
	}

	@Test
	void putFileRowsCountsLinesFirst() throws Exception {
		Path src = local("rows.txt", "a\nb\nc\n".getBytes(StandardCharsets.UTF_8));
		// The source has 3 lines. Asking for 4 fails with FTSE0528 and stores nothing, while
		// asking for 3 uploads the text unchanged.
		FtpException e = assertThrows(FtpException.class, () -> new FtpPut(src.toString(), "in/rows.txt", "1234567", config).doPutFileRows(4));
		assertEquals("FTSE0528", e.getCode());
		assertFalse(Files.exists(store.resolve("in/rows.txt")));
		String path = new FtpPut(src.toString(), "in/rows.txt", "1234567", config).doPutFileRows(3);
		assertEquals("a\nb\nc\n", new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
	}

	@Test
	void putAndGetByteArray() throws Exception {
		// Both sides use mode 3. FtpPutStream sends the array, and FtpGetStream keeps the
		// downloaded bytes for getFileBytes.
		String path = new FtpPutStream(data, "stream/a.bin", "1234567", 3, config).doPutFile();
		assertArrayEquals(data, Files.readAllBytes(Paths.get(path)));
		FtpGetStream get = new FtpGetStream("stream/a.bin", "1234567", 3, config);
		assertTrue(get.doGetFile());
		assertArrayEquals(data, get.getFileBytes());
	}

	@Test
	void byteStreamResumeRedoesMd5OfSentPart() throws Exception {
		// The stream opens at offset 0, then re-hashes the first 1000 bytes as a resume after one
		// piece would. read returns the remaining 5300 - 1000 = 4300 bytes. The digest still
		// equals the MD5 of all 5300 bytes, so reMd5ForRead hashed the skipped part.
		EscFileStream s = new EscFileStream(data);
		s.openForRead(0);
		s.reMd5ForRead(1000);
		assertEquals(data.length - 1000, s.read(new byte[data.length], data.length));
		assertEquals(DigestUtils.md5Hex(data), s.getFileMd5());
	}

	/** 把异步结果放进队列的回调 */
	static class Back implements FtpBack {
		/**
		 * Collects asynchronous results in arrival order; the test thread blocks on next until one
		 * arrives.
		 */
		final BlockingQueue<Object> results = new LinkedBlockingQueue<Object>();
		public void StringResult(String result) { results.add(result); }
		public void BooleanResult(Boolean result) { results.add(result); }
		public void ByteResult(byte[] fileByte) { results.add(fileByte); }
		public void exceptionCaught(Throwable e) { results.add(e); }
		/**
		 * Waits at most 20 seconds and returns null on timeout, so a missing callback fails the
		 * assertion instead of blocking forever.
		 */
		Object next() throws InterruptedException { return results.poll(20, TimeUnit.SECONDS); }
	}

	@Test
	void asyncFormsDeliverToFtpBack() throws Exception {
		Path src = local("async.bin", data);
		Back back = new Back();
		FtpPut put = new FtpPut(src.toString(), "async/a.bin", "1234567", config);
		// doAnsynFtpFile takes the callback, the target object and the name of the method to call.
		// The put's result string arrives through StringResult and is the stored file's path.
		put.doAnsynFtpFile(back, put, "doPutFile", new FtpParam());
		assertArrayEquals(data, Files.readAllBytes(Paths.get((String) back.next())));

		Path out = dir.resolve("async-get.bin");
		FtpGet get = new FtpGet("async/a.bin", out.toString(), "1234567", config);
		get.doAnsynFtpFile(back, get, "doPutFile", new FtpParam());
		assertEquals(Boolean.TRUE, back.next());
		assertArrayEquals(data, Files.readAllBytes(out));
		FtpGet get2 = new FtpGet("async/a.bin", dir.resolve("async-get2.bin").toString(), "1234567", config);
		get2.doAnsynFtpFile(back, get2, "doGetFile", new FtpParam());
		assertEquals(Boolean.TRUE, back.next());

		FtpPutStream putStream = new FtpPutStream(data, "async/s.bin", "1234567", config);
		// The stream forms take no FtpParam argument.
		putStream.doAnsynFtpFile(back, putStream, "doPutFile");
		assertTrue(((String) back.next()).endsWith("s.bin"));

		FtpGetStream getStream = new FtpGetStream("async/s.bin", "1234567", config);
		// Naming getFileBytes makes the result arrive through ByteResult as the downloaded array.
		getStream.doAnsynFtpFile(back, getStream, "getFileBytes");
		assertArrayEquals(data, (byte[]) back.next());
	}

	@Test
	void asyncRefusesShortTranCode() throws Exception {
		Back back = new Back();
		// This tran code has six characters, against seven everywhere else. The refusal arrives
		// through exceptionCaught as an FtpException with code FTSE3015.
		FtpGetStream getStream = new FtpGetStream("async/s.bin", "123456", config);
		getStream.doAnsynFtpFile(back, getStream, "getFileBytes");
		assertEquals("FTSE3015", ((FtpException) back.next()).getCode());
	}

	@Test
	void asyncStreamGetFailureDeliversNoBytes() throws Exception {
		// The config is loaded again from the same file rather than taken from the shared one,
		// because this test changes its password.
		FtpClientConfig c = FtpClientConfig.getInstance(dir.resolve("FtpClientConfig.properties").toString());
		FtpGetStream getStream = new FtpGetStream("st.bin", "1234567", c);
		Files.write(store.resolve("st.bin"), data);
		assertTrue(getStream.doGetFile());
		// 同一实例再次下载失败时，不应把上次的内容当作结果交回
		c.setPasswd("wrong");
		Back back = new Back();
		getStream.doAnsynFtpFile(back, getStream, "getFileBytes");
		// The wrong password fails authentication with FTSE0101, delivered through
		// exceptionCaught.
		assertEquals("FTSE0101", ((FtpException) back.next()).getCode());
		// Any second result within one second would mean the earlier download's content was
		// delivered as well.
		assertNull(back.results.poll(1, TimeUnit.SECONDS));
	}

	@Test
	void wrongPasswordFailsAuthAndMissingFileIsFalse() throws Exception {
		// A remote file the node does not have gives false, not an exception.
		assertFalse(new FtpGet("nowhere.bin", dir.resolve("none.bin").toString(), "1234567", config).doGetFile());

		FtpClientConfig bad = FtpClientConfig.getInstance(dir.resolve("FtpClientConfig.properties").toString());
		bad.setPasswd("wrong");
		Path src = local("pw.bin", data);
		// An upload with the wrong password throws FtpException with the authentication code
		// FTSE0101.
		FtpException e = assertThrows(FtpException.class, () -> new FtpPut(src.toString(), "in/pw.bin", "1234567", bad).doPutFile());
		assertEquals("FTSE0101", e.getCode());
	}
}
