/*
 * Tests the esc client's folder-level and multi-node features against one shared EscDataNodeStub.
 * These cover listing and downloading remote folders, fetching one file from a folder and
 * uploading local folders. They also cover fetching and saving the node list, switching to a
 * second node when the first is down, http notifications, and a broadcast run over a separate FTP
 * server. start fills the store with out/d/a.txt (3500 random bytes), out/d/b.txt, out/d/sub/c.txt
 * and an empty out/empty folder. Each test writes its own client config file through conf, while
 * pushNodeList edits the node's own config, and that edit stays for every later test.
 */
package com.renribex.esc.ftp;

import static org.junit.jupiter.api.Assertions.*;

import com.renribex.esb.ftp.common.error.FtpException;
import com.renribex.esc.ftp.client.FtpBroadcastbyNode;
import com.renribex.esc.ftp.client.FtpClientConfig;
import com.renribex.esc.ftp.client.MultiFtpPut;
import com.renribex.esc.ftp.client.download.FtpGetDir;
import com.renribex.esc.ftp.client.download.FtpGetFileFromDir;
import com.renribex.esc.ftp.client.http.HttpGet;
import com.renribex.esc.ftp.client.http.HttpPut;
import com.renribex.esc.ftp.client.report.FtpPutReport;
import com.renribex.esc.ftp.client.test.MultiFtpGetTest;
import com.renribex.esc.ftp.client.upload.FtpPut;
import com.renribex.esc.ftp.client.upload.FtpPutDir;
import com.renribex.esc.ftp.comm.chunk.ChunkType;
import com.renribex.esc.ftp.comm.dto.FileDownloadDirDataRspDto;
import com.renribex.esc.ftp.datanode.EscDataNodeStub;
import com.renribex.esc.ftp.datanode.FileDownloadDirHandler;
import com.renribex.stub.esc.HttpNotifyServer;

import ftp2.standin.Ftp2StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** esc 客户端：目录列表与下载、目录上传、节点列表与多节点切换、http 通知、广播 */
class EscDirTest {

	/**
	 * One temp folder for the class, holding the store, the client config files and all local
	 * targets.
	 */
	@TempDir
	static Path dir;
	static EscDataNodeStub node;
	/**
	 * The port the node bound to, needed to build config files and the pushed node list.
	 */
	static int port;
	static Path store;
	static byte[] data = new byte[3500];

	@BeforeAll
	static void start() throws Exception {
		// Seed 3 gives the same bytes on every run. At pieceNum 1000, the 3500-byte a.txt travels
		// as three full pieces and one piece of 500.
		new Random(3).nextBytes(data);
		store = dir.resolve("store");
		Properties p = new Properties();
		p.setProperty("root", store.toString());
		// The node accepts uid esb with password esb123, the pair that config writes into each
		// client file.
		p.setProperty("user.esb", "esb123");
		p.setProperty("pieceNum", "1000");
		node = new EscDataNodeStub(p);
		port = node.start();
		write(store.resolve("out/d/a.txt"), data);
		write(store.resolve("out/d/b.txt"), "b".getBytes());
		write(store.resolve("out/d/sub/c.txt"), "c".getBytes());
		// Empty folder used for the empty-list and no-files cases.
		Files.createDirectories(store.resolve("out/empty"));
	}

	@AfterAll
	static void stop() {
		node.stop();
	}

	/**
	 * Creates the parent folders first, then writes the file and returns its path so calls can be
	 * chained.
	 */
	static Path write(Path f, byte[] b) throws Exception {
		Files.createDirectories(f.getParent());
		return Files.write(f, b);
	}

	/** 新的客户端配置文件，servers.connect 指向 addr */
	static String conf(String name, String addr, String uid, String pw) throws Exception {
		// The client starts with nodelist.version 0 and an empty node list. After pushNodeList,
		// the node's v2 list therefore differs, and fillNodeList puts it in the auth reply.
		return write(dir.resolve(name), ("servers.connect=" + addr + "\nuid=" + uid + "\npasswd=" + pw
				+ "\nclient.ip=127.0.0.1\nclient.asyncpool=2\nconnect.timeout=5\napi.version=1.0\nnodelist.version=0\nnodesInfo=[]\n")
				.getBytes()).toString();
	}

	static FtpClientConfig config(String name) throws Exception {
		// Builds a config for the shared node under the file name the caller passes; each test
		// passes a new name.
		return FtpClientConfig.getInstance(conf(name, "127.0.0.1:" + port, "esb", "esb123"));
	}

	/**
	 * Runs a main method while System.out goes to a buffer, then returns what it printed.
	 */
	static String run(Runnable main) {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush is on, so every println reaches the buffer before the buffer is read.
		System.setOut(new PrintStream(buf, true));
		try {
			main.run();
		} finally {
			// Restored in finally, so a failing main does not leave System.out redirected for
			// later tests.
			System.setOut(old);
		}
		return buf.toString();
	}

	@Test
	void getDirFileNameListsWithAndWithoutSubfoldersAndMaxCount() throws Exception {
		FtpClientConfig c = config("list.properties");
		String local = dir.resolve("list").toString();
		// Without subfolders, only the two files directly in /out/d are listed.
		assertEquals(Arrays.asList("/out/d/a.txt", "/out/d/b.txt"),
				new FtpGetDir("/out/d", local, "1234567", 0, c, false, false).getDirFileNameList());
		// With subfolders and a maximum of 0, all three files come back, so 0 acts as no limit. A
		// maximum of 2 cuts the list to two entries.
		assertEquals(Arrays.asList("/out/d/a.txt", "/out/d/b.txt", "/out/d/sub/c.txt"),
				new FtpGetDir("/out/d", local, "1234567", 0, c, true, false, 0).getDirFileNameListNew());
		assertEquals(2, new FtpGetDir("/out/d", local, "1234567", 0, c, true, false, 2).getDirFileNameListNew().size());
	}

	@Test
	void dirListAndDownloadReportUnreachableNode() throws Exception {
		int dead;
		// Binding port 0 gets a free port; closing the socket leaves nothing listening there.
		try (ServerSocket ss = new ServerSocket(0)) {
			dead = ss.getLocalPort();
		}
		FtpClientConfig c = FtpClientConfig.getInstance(conf("dead.properties", "127.0.0.1:" + dead, "esb", "esb123"));
		String local = dir.resolve("dead").toString();
		// An existing empty folder lists as an empty list, while an unreachable node gives null,
		// so callers can tell the two apart.
		assertEquals(Arrays.asList(), new FtpGetDir("/out/empty", local, "1234567", 0, config("empty.properties"), false, false).getDirFileNameList());
		assertNull(new FtpGetDir("/out/d", local, "1234567", 0, c, false, false).getDirFileNameList());
		// doGetDir reports the connection failure inside its XML answer with FTSE0005 rather than
		// throwing.
		String xml = new FtpGetDir("/out/d", local, "1234567", 0, c, false, false).doGetDir();
		assertTrue(xml.contains("<retCode>FTSE0005</retCode>"), xml);
	}

	@Test
	void doGetDirDownloadsFolderAndAnswersXml() throws Exception {
		FtpClientConfig c = config("getdir.properties");
		Path local = dir.resolve("getdir");
		// Mode 3 with subfolders: all three files succeed and the local tree mirrors the remote
		// one, sub/c.txt included.
		String xml = new FtpGetDir("/out/d", local.toString(), "1234567", 3, c, true, false).doGetDir();
		assertTrue(xml.contains("<retCode>FTSE0000</retCode>") && xml.contains("<successFiles num=\"3\">"), xml);
		assertArrayEquals(data, Files.readAllBytes(local.resolve("a.txt")));
		assertEquals("c", Files.readString(local.resolve("sub/c.txt")));

		Path local2 = dir.resolve("getdir2");
		// doGetDirNew without subfolders and with a maximum of 1 downloads exactly one file into a
		// new folder.
		xml = new FtpGetDir("/out/d", local2.toString(), "1234567", 0, c, false, false, 1).doGetDirNew();
		assertTrue(xml.contains("FTSE0000") && xml.contains("<successFiles num=\"1\">"), xml);
		assertEquals(1, local2.toFile().list().length);

		// A remote folder with no files answers FTSE0526.
		xml = new FtpGetDir("/out/empty", local2.toString(), "1234567", 0, c, false, false).doGetDir();
		assertTrue(xml.contains("<retCode>FTSE0526</retCode>"), xml);
	}

	@Test
	void doGetDirRefusesListedPathOutsideLocalFolder() throws Exception {
		Path local = Files.createDirectories(dir.resolve("escape"));
		Path elsewhere = Files.createDirectories(dir.resolve("elsewhere"));
		// local/sub is a symbolic link to elsewhere, so /out/d/sub/c.txt would land outside the
		// local folder.
		Files.createSymbolicLink(local.resolve("sub"), elsewhere);
		String xml = new FtpGetDir("/out/d", local.toString(), "1234567", 0, config("escape.properties"), true, false).doGetDir();
		// The download reports FTSE9999 and names that file, and nothing is written into
		// elsewhere.
		assertTrue(xml.contains("<retCode>FTSE9999</retCode>") && xml.contains("<file>/out/d/sub/c.txt</file>"), xml);
		assertEquals(0, elsewhere.toFile().list().length);
	}

	@Test
	void doGetDirCountsFileNotDownloadedAsFailure() throws Exception {
		// 文件名中的逗号把列表拆成两个节点上没有的文件：FtpGet 返回 false
		write(store.resolve("cm/aaaa,bbbbbbbb.txt"), "x".getBytes());
		String xml = new FtpGetDir("/cm", dir.resolve("cm").toString(), "1234567", 0, config("cm.properties"), false, false).doGetDir();
		// The count is 2 because aaaa and bbbbbbbb.txt each count as one failed file.
		assertTrue(xml.contains("<retCode>FTSE9999</retCode>") && xml.contains("<failFiles num=\"2\">"), xml);
	}

	@Test
	void getFileFromDirDownloadsOneFile() throws Exception {
		Path out = dir.resolve("fromdir.bin");
		// FtpGetFileFromDir takes the full remote path of one file inside a folder; mode 3 is used
		// here.
		assertTrue(new FtpGetFileFromDir("/out/d/a.txt", out.toString(), "1234567", 3, config("fromdir.properties")).doGetFile());
		assertArrayEquals(data, Files.readAllBytes(out));
	}

	@Test
	void pieceGetFileFromDirStopsWhenNodeEndsWithoutLastChunk() throws Exception {
		// 数据节点以 end 结束而不标 lastChunk：写线程也要结束
		node.register(ChunkType.FileDownloadDirDataReq, (s, req) -> s.send(new FileDownloadDirDataRspDto(), false, true));
		try {
			// Mode 4 is the writer-thread mode, as in the single-file test. The 10-second
			// preemptive timeout turns a hung writer into a test failure.
			assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(FtpException.class, () -> new FtpGetFileFromDir(
					"/out/d/a.txt", dir.resolve("end.bin").toString(), "1234567", 4, config("end.properties")).doGetFile()));
		} finally {
			// A fresh folder-download handler goes back in finally because the node is shared.
			node.register(ChunkType.FileDownloadDirDataReq, new FileDownloadDirHandler());
		}
	}

	@Test
	void putDirUploadsFolderRecursiveAndNot() throws Exception {
		Path local = dir.resolve("putdir");
		write(local.resolve("x.txt"), "x".getBytes());
		write(local.resolve("s/y.txt"), "y".getBytes());
		FtpClientConfig c = config("putdir.properties");
		// The non-recursive upload sends only x.txt, so num is 1 and s/y.txt never reaches up1.
		String xml = new FtpPutDir(local.toString(), "/up1", "1234567", c, false, false).doPutFileDir();
		assertTrue(xml.contains("FTSE0000") && xml.contains("num=\"1\""), xml);
		assertFalse(Files.exists(store.resolve("up1/s/y.txt")));
		// 本地目录末尾带分隔符
		xml = new FtpPutDir(local + "/", "/up2", "1234567", c, false, true).doPutFileDir();
		// The recursive upload sends both files and keeps the s subfolder under up2.
		assertTrue(xml.contains("FTSE0000") && xml.contains("num=\"2\""), xml);
		assertEquals("y", Files.readString(store.resolve("up2/s/y.txt")));
	}

	/** 节点列表：SYS 的主节点已停，第二个节点是替身 */
	static void pushNodeList() throws Exception {
		// Edits the running node's config, not a client's. From here on, every auth reply to a
		// client whose version is not v2 carries this list. The dead port comes from binding port
		// 0 and closing it.
		int dead;
		try (ServerSocket ss = new ServerSocket(0)) {
			dead = ss.getLocalPort();
		}
		// n1, with ms m, points at the dead port and n2 points at this node; both belong to
		// sysName SYS.
		node.getConf().setProperty("nodesInfo", "[{\"nodeName\":\"n1\",\"addr\":\"127.0.0.1:" + dead + "\",\"sysName\":\"SYS\",\"ms\":\"m\"},"
				+ "{\"nodeName\":\"n2\",\"addr\":\"127.0.0.1:" + port + "\",\"sysName\":\"SYS\",\"ms\":\"s\"}]");
		node.getConf().setProperty("nodelist.version", "v2");
	}

	@Test
	void updateConfFetchesNodeListAndSavesIt() throws Exception {
		pushNodeList();
		String path = conf("update.properties", "127.0.0.1:" + port, "esb", "esb123");
		// updateConf asks the node for the list and is expected to write the new version v2 back
		// into the config file.
		assertTrue(FtpClientConfig.getInstance(path).updateConf());
		assertTrue(Files.readString(Path.of(path)).contains("v2"));
		// A new getInstance on the same path sees both SYS nodes.
		assertEquals(2, FtpClientConfig.getInstance(path).getDataNodeList("SYS").size());
	}

	@Test
	void multiPutAndGetSucceedOnSecondNodeWhenFirstIsDown() throws Exception {
		pushNodeList();
		Path src = write(dir.resolve("multi.bin"), data);
		// There is one report per tried node. The first, on the dead port, never connects, and the
		// second stores the file.
		MultiFtpPut put = new MultiFtpPut("SYS", src.toString(), "/multi/m.bin", "1234567", false, "TGT", null, config("multi.properties"));
		assertNotNull(put.doPutFile());
		List<FtpPutReport> reports = put.getReportList();
		assertFalse(reports.get(0).isSussConnect());
		assertTrue(reports.get(1).isSussPutFile());
		assertArrayEquals(data, Files.readAllBytes(store.resolve("multi/m.bin")));

		Path out = dir.resolve("multi-get.bin");
		// setConfFilePath names the config file that MultiFtpGetTest.main is expected to load.
		FtpClientConfig.setConfFilePath(conf("multiget.properties", "127.0.0.1:" + port, "esb", "esb123"));
		String printed = run(() -> {
			try {
				MultiFtpGetTest.main(new String[] { "SYS", "/multi/m.bin", out.toString(), "1234567", "1", "1" });
			} catch (Exception e) {
				// Runnable cannot throw checked exceptions, so they are wrapped to fail the test.
				throw new IllegalStateException(e);
			}
		});
		// Success is judged from the printed text because main returns nothing.
		assertTrue(printed.contains("下载成功"), printed);
		assertArrayEquals(data, Files.readAllBytes(out));
	}

	@Test
	void httpPutAndGetPostTheirJson() throws Exception {
		// HttpNotifyServer runs on a free port, with the store and a separate opb folder as its
		// two sides.
		HttpNotifyServer http = new HttpNotifyServer(0, store.toFile(), dir.resolve("opb").toFile()).start();
		try {
			String url = "http://127.0.0.1:" + http.getPort() + "/notify";
			Path src = write(dir.resolve("opb-up.txt"), "opb".getBytes());
			FtpPut ftpPut = new FtpPut(src.toString(), "/h/opb-up.txt", "1234567", config("http.properties"));
			// doPutOpbFile uploads through the given FtpPut and then posts to url. Success means
			// retCode 000000 and the file copied into opb/in.
			String rsp = new HttpPut("SYS", "G1", "/in").doPutOpbFile(ftpPut, url);
			assertTrue(rsp.contains("\"retCode\":\"000000\""), rsp);
			assertEquals("opb", Files.readString(dir.resolve("opb/in/opb-up.txt")));
			// A remote file that does not exist gives 999999 in the response.
			assertTrue(new HttpPut("SYS", "1234567", "G1", "/in", "/h/none.txt").doOpbHttpPut(url).contains("999999"));
			// A folder name in Chinese must arrive unchanged.
			new HttpPut("SYS", "1234567", "G1", "/收件", "/h/opb-up.txt").doOpbHttpPut(url);
			assertTrue(Files.exists(dir.resolve("opb/收件/opb-up.txt")));

			write(dir.resolve("opb/out/r.txt"), "r".getBytes());
			// HttpGet brings opb/out/r.txt into the store under the system name SYS and reports
			// that path as ftsPath.
			rsp = new HttpGet("SYS", "1234567", "G1", "/out", "r.txt").doOpbHttpGet(url);
			assertTrue(rsp.contains("\"ftsPath\":\"/SYS/r.txt\""), rsp);
			assertEquals("r", Files.readString(store.resolve("SYS/r.txt")));
			write(dir.resolve("opb/out/报表.txt"), "z".getBytes());
			new HttpGet("SYS", "1234567", "G1", "/out", "报表.txt").doOpbHttpGet(url);
			assertEquals("z", Files.readString(store.resolve("SYS/报表.txt")));

			// An empty url is refused: HttpGet with FTSE3015, and HttpPut built with three
			// arguments with FTSE3017.
			assertEquals("FTSE3015", assertThrows(FtpException.class, () -> new HttpGet("S", "T", "G", "/", "f").doOpbHttpGet("")).getCode());
			assertEquals("FTSE3017", assertThrows(FtpException.class, () -> new HttpPut("S", "G", "/").doOpbHttpPut("")).getCode());
		} finally {
			// Stopped in finally, so a failed assertion does not leave the server running.
			http.stop();
		}
	}

	@Test
	void broadcastAnswersFileNameOrErrorCode() throws Exception {
		Properties p = new Properties();
		p.setProperty("root", dir.resolve("ftp2").toString());
		p.setProperty("user.ftp2user", "ftp2pass");
		// A separate Ftp2StandInServer with its own root and user, used only by the broadcast
		// test.
		Ftp2StandInServer ftp2 = new Ftp2StandInServer(p);
		ftp2.start();
		try {
			// The source file is placed where FtpBroadcastbyNode.main, run with no arguments, is
			// expected to find it.
			Path src = write(dir.resolve("ftp2/Volumes/Work/ESB/FTP/ftptranasynctest/01all.log"), "log".getBytes());
			FtpClientConfig.setConfFilePath(conf("cast.properties", "127.0.0.1:" + ftp2.getDataPort(), "ftp2user", "ftp2pass"));
			// On success it prints the remote path /tttt, and the file lands at ftp2/tttt with its
			// content.
			assertEquals("/tttt", run(() -> FtpBroadcastbyNode.main(new String[0])).trim());
			assertEquals("log", Files.readString(dir.resolve("ftp2/tttt")));
			Files.delete(src);
			// With the source deleted, it prints null instead of a path.
			assertEquals("null", run(() -> FtpBroadcastbyNode.main(new String[0])).trim());
		} finally {
			ftp2.stop();
		}
	}
}
