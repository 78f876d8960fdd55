/*
 * Stand-in for the SA crypto platform (密码服务平台) that SAHelper calls.
 * Each node has its own key, read from a properties file (node=key text): the file named by the
 * system property "sa.keys", else the class-path resource "sa-keys.properties".
 * Data between two nodes is really encrypted with 3DES under a key derived from both nodes' keys
 * (the same key whichever side encrypts), and returned as Base64 text bytes; md5 is the file's real MD5.
 */
package sa.platform;

import com.renribex.esb.ftp.common.scrt.Des;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Properties;

import org.apache.commons.codec.digest.DigestUtils;

public class SaPlatform {

	private static SaPlatform instance;

	private final Properties keys = new Properties();

	private SaPlatform() throws IOException {
		String path = System.getProperty("sa.keys");
		try (InputStream in = path != null ? new FileInputStream(path)
				: SaPlatform.class.getClassLoader().getResourceAsStream("sa-keys.properties")) {
			if (in == null) {
				throw new IOException("no SA key file (sa.keys / sa-keys.properties)");
			}
			keys.load(in);
		}
	}

	public static synchronized SaPlatform getInstance() throws IOException {
		if (instance == null) {
			instance = new SaPlatform();
		}
		return instance;
	}

	private String nodeKey(String node) throws IOException {
		String key = node == null ? null : keys.getProperty(node);
		if (key == null) {
			throw new IOException("unknown SA node: " + node);
		}
		return key;
	}

	private byte[] pairKey(String nodeA, String nodeB) throws Exception {
		String a = nodeKey(nodeA), b = nodeKey(nodeB);
		String pair = nodeA.compareTo(nodeB) <= 0 ? a + "|" + b : b + "|" + a;
		return MessageDigest.getInstance("SHA-256").digest(pair.getBytes(StandardCharsets.UTF_8));
	}

	public byte[] encrypt(byte[] data, String srcNode, String destNode) throws Exception {
		return Base64.getEncoder().encode(Des.encrypt3DES(data, pairKey(srcNode, destNode)));
	}

	public byte[] decrypt(byte[] data, String srcNode, String destNode) throws Exception {
		return Des.decrypt3DES(Base64.getDecoder().decode(data), pairKey(srcNode, destNode));
	}

	public String md5(String file, String node) throws IOException {
		nodeKey(node);
		try (InputStream in = new FileInputStream(new File(file))) {
			return DigestUtils.md5Hex(in);
		}
	}
}
