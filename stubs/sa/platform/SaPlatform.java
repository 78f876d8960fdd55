/*
 * 替身：SAHelper 调用的 SA 密码服务平台。
 * 每个节点有自己的密钥，从属性文件（节点=密钥文本）读取：系统属性 "sa.keys" 指定的文件，
 * 否则为类路径资源 "sa-keys.properties"。
 * 两个节点之间的数据真实地用 3DES 加密，密钥由两个节点的密钥导出（无论哪一方加密都是同一密钥），
 * 以 Base64 文本字节返回；md5 为文件真实的 MD5。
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
				throw new IOException("没有SA密钥文件（sa.keys / sa-keys.properties）");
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
			throw new IOException("未知的SA节点：" + node);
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
