/*
 * Loads JKS key stores, X.509 certificates and keys, and re-signs an existing certificate with a
 * root key held in a key store. The read helpers log and swallow any exception and return null,
 * while the set, sign and save helpers log and rethrow. signCert chains them. It takes the root
 * certificate's subject as issuer, along with the root private key, and reads the target
 * certificate from a file. It then replaces that certificate's validity, serial number and issuer,
 * signs it with SHA256withRSA, and writes the whole key store with the new entry to another file.
 * The set helpers change the passed X509CertInfo in place, so they must run before doSignAction
 * builds the certificate from it.
 */
package com.renribex.esb.security;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import sun.security.x509.AlgorithmId;
import sun.security.x509.CertificateSerialNumber;
import sun.security.x509.CertificateValidity;
import sun.security.x509.X500Name;
import sun.security.x509.X509CertImpl;
import sun.security.x509.X509CertInfo;

public class Cert {

	private static Log log = LogFactory.getLog(Cert.class);
	/**
	 * 从一个密钥库文件中读取密钥库
	 * 
	 * @param file
	 *            密钥库文件
	 * @param password
	 *            密钥库密码
	 * @return 密钥库
	 */
	public static KeyStore readKeyStore(String file, String password) {
		// Stays null if the file cannot be opened; if only load fails, the unloaded KeyStore
		// instance is still returned, and later lookups on it throw KeyStoreException.
		KeyStore ks = null;
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			ks = KeyStore.getInstance("JKS");
			// The same password checks the store's integrity; a wrong one makes load throw, which
			// is caught below.
			ks.load(in, password.toCharArray());
		} catch (Exception e) {
			log.error(e,e);
		} finally {
			// The stream is closed whether or not loading succeeded; a close failure is only
			// logged.
			if (in != null) {
				try {
					in.close();
				} catch (IOException ioe) {
					log.error("ERROR:" + ioe, ioe);
				}
			}
		}
		return ks;
	}

	/**
	 * 从一个证书文件中读取证书
	 * 
	 * @param file
	 *            证书文件
	 * @return 证书
	 */
	public static Certificate readCert(String file) {
		CertificateFactory certFactory = null;
		Certificate cert = null;
		FileInputStream in = null;
		try {
			certFactory = CertificateFactory.getInstance("X.509");
			in = new FileInputStream(file);
			// The X.509 factory accepts DER or PEM-encoded input and returns the first certificate
			// in the stream.
			cert = certFactory.generateCertificate(in);
		} catch (Exception e) {
			log.error(e,e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ioe) {
					log.error("ERROR:" + ioe, ioe);
				}
			}
		}
		return cert;
	}

	/**
	 * 从密钥库中读取证书
	 * 
	 * @param ks
	 *            密钥库
	 * @param alias
	 *            证书别名
	 * @return 证书
	 */
	public static Certificate readCert(KeyStore ks, String alias) {
		Certificate cert = null;
		try {
			// getCertificate returns null for an unknown alias, so callers get null both for a
			// missing alias and for a failure.
			cert = ks.getCertificate(alias);
		} catch (Exception e) {
			log.error(e,e);
		}
		return cert;
	}

	/**
	 * 从密钥库中读取私钥
	 * 
	 * @param ks
	 *            密钥库
	 * @param alias
	 *            别名
	 * @param aliasPassword
	 *            密码
	 * @return 私钥
	 */
	public static PrivateKey readPrivateKey(KeyStore ks, String alias,
			String aliasPassword) {
		PrivateKey prk = null;
		try {
			// getKey returns null when the alias is missing or not a key entry; a wrong password
			// or a key that is not a PrivateKey throws, and that is turned into null here.
			prk = (PrivateKey) ks.getKey(alias, aliasPassword.toCharArray());
		} catch (Exception e) {
			log.error(e,e);
		}
		return prk;
	}

	/**
	 * 从证书中读取公钥
	 * 
	 * @param cert
	 *            证书
	 * @return 公钥
	 */
	public static PublicKey readPublicKey(Certificate cert) {
		PublicKey pbk = null;
		try {
			pbk = cert.getPublicKey();
		} catch (Exception e) {
			log.error(e,e);
		}
		return pbk;
	}

	/**
	 * 获取证书信息
	 */
	public static String toStringCert(Certificate cert) {
		StringBuffer sb = new StringBuffer();
		sb.append("输出证书信息:\n" + cert.toString());
		if (cert instanceof X509Certificate) {
			X509Certificate x509Cert = (X509Certificate) cert;
			sb.append("\n版本号:" + x509Cert.getVersion());
			sb.append("\n序列号:" + x509Cert.getSerialNumber().toString(16));
			sb.append("\n主体名：" + x509Cert.getSubjectDN());
			sb.append("\n签发者：" + x509Cert.getIssuerDN());
			sb.append("\n有效期：" + x509Cert.getNotBefore());
			sb.append("\n签名算法：" + x509Cert.getSigAlgName());
			PublicKey pbk = cert.getPublicKey();
			byte[] pkenc = pbk.getEncoded();
			sb.append("\n公钥:");
			// Each encoded public-key byte becomes two hex digits; a newline comes before bytes 0,
			// 20, 40 and so on, and commas separate the rest, giving 20 bytes per line.
			for (int i = 0; i < pkenc.length; i++) {
				sb.append(i % 20 == 0 ? "\n" : ",");
				// & binds before |, so the byte is masked to 0..255 and then forced into an
				// eight-digit hex string whose last two characters are kept; e.g. byte 0x0A gives
				// ffffff0a, then 0a, keeping the leading zero.
				sb.append(Integer.toHexString(0xFF & pkenc[i] | 0xFFFFFF00)
						.substring(6));
			}
		}
		return sb.toString();
	}

	/**
	 * 证书校验
	 */
	public static boolean checkValidityCert(Certificate root, Certificate cert) {
		boolean flag = false;
		try {
			((X509Certificate) cert).checkValidity(new Date());
			// verify only checks that cert was signed by the key matching root's public key; no
			// chain is walked.
			cert.verify(root.getPublicKey());
			flag = true;
		} catch (Exception e) {
			log.error("ERROR:" + e, e);
		}
		return flag;
	}

	/**
	 * 设置证书有效期
	 * 
	 * @param certInfo
	 * @param days
	 */
	public static void setValidityCert(X509CertInfo certInfo, int days)
			throws Exception {
		if (certInfo == null)
			throw new NullPointerException("certInfo is null");
		try {
			Date beginDate = new Date();
			// The long literal makes the multiplication long, so large day counts do not wrap as
			// int; 365 days gives an end 31,536,000,000 ms after now.
			Date endDate = new Date(beginDate.getTime() + days * 86400000L);

			CertificateValidity cv = new CertificateValidity(beginDate, endDate);
			// Replaces any validity already present in the info.
			certInfo.set("validity", cv);
		} catch (Exception e) {
			log.error("validify cert error:" + e, e);
			throw e;
		}
		return;
	}

	/**
	 * 设置证书序列号 简单说，这个序列号就是系统时间... 规定1s 不会产生2个证书。
	 * 
	 * @param certInfo
	 */
	public static void setSerialNumber(X509CertInfo certInfo) throws Exception {
		try {
			// Milliseconds divided by 1000 give whole seconds since the epoch, cast to int; e.g.
			// 1,700,000,000,999 ms gives serial 1,700,000,000.
			int sn = (int) (System.currentTimeMillis() / 1000);
			CertificateSerialNumber csn = new CertificateSerialNumber(sn);
			certInfo.set("serialNumber", csn);
		} catch (Exception e) {
			log.error("set serial number error:" + e, e);
			throw e;
		}
		return;
	}

	/**
	 * 设置证书签名，并生成证书内容。 生成的证书为x509格式。
	 * 
	 * @param certInfo
	 * @param caprk
	 */
	public static X509CertImpl doSignAction(X509CertInfo certInfo,
			PrivateKey caprk) throws Exception {
		X509CertImpl newCert = null;
		AlgorithmId algorithm = null;
		try {
			// The algorithm recorded in the info matches the algorithm name passed to sign below.
			algorithm = new AlgorithmId(AlgorithmId.SHA256withRSA_oid);
			certInfo.set("algorithmID.algorithm", algorithm);
			newCert = new X509CertImpl(certInfo);
			// sign encodes and signs the certificate with the CA key, so certInfo must already
			// hold every field before this call.
			newCert.sign(caprk, "SHA256withRSA");
		} catch (Exception e) {
			log.error("do sign action error:" + e, e);
			throw e;
		}
		return newCert;
	}

	/**
	 * 设置证书签名方信息 这个中copy了一下根证书的subject
	 * 
	 * @param certInfo
	 * @param issuer
	 */
	public static void setIssuerInfo(X509CertInfo certInfo, X500Name issuer)
			throws Exception {
		try {
			// Only the issuer name is replaced; the subject and public key of the certificate
			// being signed stay as read.
			certInfo.set("issuer.dname",
					issuer);
		} catch (Exception e) {
			log.error("set issuer info error:" + e, e);
			throw e;
		}

		return;
	}

	/**
	 * 将签名好的证书写入到密钥库中
	 * 
	 * @param ks
	 * @param ksPass
	 * @param certName
	 * @param newCert
	 * @param newFile
	 */
	public static void saveCertToStore(KeyStore ks, String ksPass,
			String certName, X509CertImpl newCert, String newFile)
			throws Exception {
		FileOutputStream out = null;
		try {
			// setCertificateEntry overwrites a trusted-certificate entry of the same alias and
			// throws KeyStoreException if the alias holds a key entry.
			ks.setCertificateEntry(certName, newCert);
			out = new FileOutputStream(newFile);
			// The whole key store, including every entry loaded earlier, is written under ksPass
			// to newFile.
			ks.store(out, ksPass.toCharArray());
		} catch (Exception e) {
			log.error("set issuer info error:" + e, e);
			throw e;
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * 证书签名
	 * 
	 * @param ks
	 *            证书库
	 * @param ksPass
	 *            证书库密码
	 * @param root
	 *            根证书别名
	 * @param rootPass
	 *            根证书私钥密码
	 * @param certName
	 *            要签名的证书的别名
	 * @param certFile
	 *            要签名证书的路径
	 * @param days
	 *            签名后证书的有效期
	 * @param newFile
	 *            签名后证书保存到证书库的文件
	 */
	public static void signCert(KeyStore ks, String ksPass, String root,
			String rootPass, String certName, String certFile, int days,
			String newFile) throws Exception {
		Certificate rootCert = null;
		X509CertImpl rootCertImpl = null;
		X509CertInfo rootCertInfo = null;

		Certificate signedCert = null;
		X509CertImpl signedCertImpl = null;
		X509CertInfo signedCertInfo = null;

		PrivateKey rootPrk = null;
		X500Name issuer = null;

		X509CertImpl newCert = null;

		try {
			rootCert = Cert.readCert(ks, root);
			// Re-parsing the encoded bytes gives an X509CertImpl whose x509.info fields can be
			// read and set; a missing root alias makes readCert return null, which fails here and
			// is rethrown.
			rootCertImpl = new X509CertImpl(rootCert.getEncoded());
			rootCertInfo = (X509CertInfo) rootCertImpl.get("x509.info");
			// The root's subject becomes the issuer, so the signed certificate names the root as
			// its signer.
			issuer = (X500Name) rootCertInfo.get("subject.dname");

			rootPrk = Cert.readPrivateKey(ks, root, rootPass);

			// readCert(String) returns null for an unreadable file, which then fails at getEncoded
			// below.
			signedCert = Cert.readCert(certFile);
			signedCertImpl = new X509CertImpl(signedCert.getEncoded());
			signedCertInfo = (X509CertInfo) signedCertImpl
					.get("x509.info");

			// All three setters must run before doSignAction, which builds the certificate from
			// signedCertInfo.
			setValidityCert(signedCertInfo, days);
			setSerialNumber(signedCertInfo);
			setIssuerInfo(signedCertInfo, issuer);
			newCert = doSignAction(signedCertInfo, rootPrk);
			saveCertToStore(ks, ksPass, certName, newCert, newFile);

		} catch (Exception e) {
			log.error("sign cert error:" + e, e);
			throw e;
		}
	}

}
