/*
 * Starts the file server from cfg/ftp.xml in the working directory, with new ports, a generated
 * user and file config, and the rule config loaded as well. Uploads go through FileServerTest.put,
 * which reads FileServerTest.port, so start overwrites that shared static field. The tests then
 * read the files stored under files and decode them with KeyFile.
 */
package com.renribex.esb.ftp.server;

import static org.junit.jupiter.api.Assertions.*;

import com.renribex.esb.ftp.server.rule.agent.KeyFile;
import com.renribex.esb.ftp.server.rule.uitl.ExecCmd;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** cfg/下的规则文件与key文件、gdzip替代脚本，经StartFileServer装载后由上传触发的PFMIS转换 */
class PfmisRuleTest {

	@TempDir
	static Path dir;
	static Path files;

	/** 账号(O 8) 户名(A 10) 金额(P 15位2位小数，奇数长) 费用(P 6位2位小数，偶数长)：GBK定长记录 */
	static final String[][] RECORDS = { { "A0000001", "张三abc", "-12345678901.23", "123.45" },
			{ "B0000002", "中文名称", "0.50", "-12.34" } };

	static byte[] gbk(String[] r) throws Exception {
		// Pads the name to 10 GBK bytes, not 10 characters: 张三abc is 7 bytes and gets 3 spaces,
		// 中文名称 is 8 bytes and gets 2. The format then gives 8 + 10 + 15 + 6 = 39 bytes per record.
		String name = r[1] + " ".repeat(10 - r[1].getBytes("GBK").length);
		return String.format("%-8s%s%15s%6s", r[0], name, r[2], r[3]).getBytes("GBK");
	}

	static void assertRecord(String[] expected, List<String> actual) {
		assertEquals(expected[0], actual.get(0).trim());
		assertEquals(expected[1], actual.get(1).trim());
		// Amounts compare by BigDecimal value, so 0.50 and 0.5 match.
		assertEquals(0, new BigDecimal(expected[2]).compareTo(new BigDecimal(actual.get(2))), actual.get(2));
		assertEquals(0, new BigDecimal(expected[3]).compareTo(new BigDecimal(actual.get(3))), actual.get(3));
	}

	@BeforeAll
	static void start() throws Exception {
		files = dir.resolve("files");
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream("cfg/ftp.xml")) {
			p.loadFromXML(in);
		}
		// Each port comes from binding port 0 and is written into the config after the socket
		// closes.
		for (String key : new String[] { "servPort", "managePort" }) {
			try (ServerSocket s = new ServerSocket(0)) {
				p.setProperty(key, "" + s.getLocalPort());
			}
		}
		p.setProperty("authPath", Files.writeString(dir.resolve("user.xml"),
				"<UserRoot><UserInfo><Uid>esb</Uid><Passwd>pw1</Passwd></UserInfo></UserRoot>").toString());
		p.setProperty("filePath", Files.writeString(dir.resolve("file.xml"), "<FileRoot><FileHome>" + files
				+ "</FileHome><FileInfo><Path></Path><Uid>esb</Uid><Auth>RW</Auth></FileInfo></FileRoot>").toString());
		try (OutputStream os = Files.newOutputStream(dir.resolve("ftp.xml"))) {
			p.storeToXML(os, null);
		}
		System.setProperty("ftp.config", dir.resolve("ftp.xml").toString());
		StartFileServer.loadFtpConfig();
		StartFileServer.loadUserConfig();
		StartFileServer.loadFileConfig();
		StartFileServer.loadRuleConfig();
		StartFileServer.loadSystemConfig();
		StartFileServer.startSocket();
		// Points the FileServerTest helpers at this server.
		FileServerTest.port = Integer.parseInt(p.getProperty("servPort"));
	}

	/** 1851文件：GBK记录(每条带回车换行)去掉末尾cut个字节后的gzip压缩包 */
	static byte[] file1851(int cut) throws Exception {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (String[] r : RECORDS) {
			raw.write(gbk(r));
			raw.write("\r\n".getBytes());
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
			// cut bytes are dropped from the end before compressing. With two 39-byte records each
			// followed by CRLF, cut 8 removes the last CRLF and the last 6-byte fee.
			gz.write(raw.toByteArray(), 0, raw.size() - cut);
		}
		return bos.toByteArray();
	}

	static void upload(String name, byte[] d) throws Exception {
		assertEquals("000000", FileServerTest.put(name, d, false, DigestUtils.md5Hex(d), null).getFileMsgFlag());
	}

	@Test
	void keyFileRoundTrip() throws Exception {
		KeyFile key = new KeyFile("la1851t1.key");
		for (String[] r : RECORDS) {
			byte[] as400 = key.convertToAs400(gbk(r), "GBK");
			// The converted record must be exactly srclen bytes.
			assertEquals(key.srclen, as400.length);
			assertRecord(r, key.convertFromAs400(as400));
		}
	}

	@Test
	void uploaded1851FileBecomesAs400Records() throws Exception {
		upload("pfmis/1851/CWSPA0001.dat", file1851(0));
		byte[] out = Files.readAllBytes(files.resolve("pfmis/1851/CWSPA0001.dat"));
		KeyFile key = new KeyFile("la1851t1.key");
		// The stored file holds only the two converted records, srclen bytes each.
		assertEquals(2 * key.srclen, out.length);
		for (int i = 0; i < RECORDS.length; i++) {
			assertRecord(RECORDS[i], key.convertFromAs400(Arrays.copyOfRange(out, i * key.srclen, (i + 1) * key.srclen)));
		}
		// Only the converted file may be left in that directory.
		assertEquals(List.of("CWSPA0001.dat"), Arrays.asList(files.resolve("pfmis/1851").toFile().list()));
		// 末条记录缺费用字段与回车换行：不足一条记录长度，不得带上条记录的字节
		upload("pfmis/1851/s/CWSPA0002.dat", file1851(8));
		out = Files.readAllBytes(files.resolve("pfmis/1851/s/CWSPA0002.dat"));
		// The second record runs from srclen to the end, and its missing fee must decode as 0.
		assertRecord(new String[] { "B0000002", "中文名称", "0.50", "0" }, key.convertFromAs400(Arrays.copyOfRange(out, key.srclen, out.length)));
	}

	@Test
	void commandWithMuchOutputEnds() {
		// Fails unless ExecCmd.exec returns within 20 s for a command that writes 200000 bytes; it
		// needs head and /dev/zero.
		assertTimeoutPreemptively(Duration.ofSeconds(20), () -> ExecCmd.exec("head -c 200000 /dev/zero"));
	}

	@Test
	void fileOutsideEveryPrefixIsUntouched() throws Exception {
		byte[] d = file1851(0);
		upload("other/CWSPA0001.dat", d);
		// A path under other/ must be stored with the uploaded gzip bytes unchanged.
		assertArrayEquals(d, Files.readAllBytes(files.resolve("other/CWSPA0001.dat")));
	}
}
