/*
 * Tests Cert's keystore reading, signing and verification, and Rsa's key pair encryption.
 * Keystores are created by the JDK's keytool, run as a child process, each holding one self-signed
 * RSA 2048 key pair in a per-test temp directory. The signing test has the root key sign the
 * user's exported certificate into a new store. It then checks that the result verifies against
 * that root only, not against another CA or for the unsigned original.
 */
package com.renribex.esb.security;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CertTest {

	@TempDir
	Path dir;

	/**
	 * Runs the keytool of the running JVM from java.home/bin. stderr is merged and all output is
	 * read before waitFor, so the child cannot stall on a full pipe. The exit code must be 0, and
	 * the arguments are shown on failure.
	 */
	private void keytool(String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		System.arraycopy(args, 0, cmd, 1, args.length);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		p.getInputStream().readAllBytes();
		assertEquals(0, p.waitFor(), Arrays.toString(args));
	}

	/**
	 * Every store uses the store password "storepass" and the key password "keypass". The return
	 * value is the store's path.
	 */
	private String genKey(String store, String alias, String dname) throws Exception {
		String ks = dir.resolve(store).toString();
		keytool("-genkeypair", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-dname", dname,
				"-validity", "365", "-storetype", "JKS", "-keystore", ks, "-storepass", "storepass",
				"-keypass", "keypass");
		return ks;
	}

	@Test
	void signedCertificateChecksAgainstItsRootOnly() throws Exception {
		String rootStore = genKey("root.jks", "root", "CN=Root CA");
		String userStore = genKey("user.jks", "user", "CN=User");
		String otherStore = genKey("other.jks", "other", "CN=Other CA");
		String certFile = dir.resolve("user.cer").toString();
		keytool("-exportcert", "-alias", "user", "-keystore", userStore, "-storepass", "storepass",
				"-file", certFile);

		KeyStore ks = Cert.readKeyStore(rootStore, "storepass");
		String newFile = dir.resolve("signed.jks").toString();
		// Signs the user certificate with the root key under the new alias "signed" and writes the
		// result to signed.jks.
		Cert.signCert(ks, "storepass", "root", "keypass", "signed", certFile, 30, newFile);

		KeyStore signedStore = Cert.readKeyStore(newFile, "storepass");
		Certificate signed = Cert.readCert(signedStore, "signed");
		assertNotNull(signed);
		assertEquals("SHA256withRSA", ((X509Certificate) signed).getSigAlgName());
		// The root certificate is read from the new store too, so the signed store holds the
		// issuing root as well as the new entry.
		Certificate root = Cert.readCert(signedStore, "root");
		assertTrue(Cert.checkValidityCert(root, signed));
		Certificate other = Cert.readCert(Cert.readKeyStore(otherStore, "storepass"), "other");
		assertFalse(Cert.checkValidityCert(other, signed));
		// 原证书并非根证书签发
		assertFalse(Cert.checkValidityCert(root, Cert.readCert(certFile)));
		// 根证书私钥密码错误：签名失败抛出异常
		assertThrows(Exception.class, () -> Cert.signCert(ks, "storepass", "root", "wrong", "bad", certFile, 30, newFile));
	}

	@Test
	void rsaEncryptWithPublicDecryptWithPrivate() {
		KeyPair pair = Rsa.getKeyPair();
		// getKeyPair yields a 2048-bit modulus.
		assertEquals(2048, ((RSAPublicKey) pair.getPublic()).getModulus().bitLength());
		byte[] data = "ESB 报文 data".getBytes();
		byte[] enc = Rsa.encryptRsa(data, pair.getPublic());
		assertFalse(Arrays.equals(data, enc));
		assertArrayEquals(data, Rsa.decryptRsa(enc, pair.getPrivate()));
		// Decrypting with another pair's private key returns null instead of throwing.
		assertNull(Rsa.decryptRsa(enc, Rsa.getKeyPair().getPrivate()));
	}
}
