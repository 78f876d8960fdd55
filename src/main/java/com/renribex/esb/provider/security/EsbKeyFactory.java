/*
 * Supplies per-institution keys for message authentication. getMasterKey reads an institution's
 * master key from the database, and getWorkKey derives a daily work key from it. The same
 * institution and date therefore always give the same work key while the master key is unchanged.
 * A static isAuth switch is read from configuration on the first getInstance and again on each
 * refreshIsAuth call, and all instances share it.
 */
package com.renribex.esb.provider.security;

import com.renribex.esb.client.config.Config;
import com.renribex.esb.ftp.common.scrt.Des;
import com.renribex.esb.pack.standardxml.StandardCdToXml;

import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 密钥工厂：主密钥(数据库表ESB_MASTER_KEY，经DatabaseConnection取得)、
 * 按机构和日期生成的工作密钥、是否做安全认证的开关(配置项isAuth)，以及3DES(同文件传输的Des)、MD5、Base64工具。
 * 主密钥为24个字符，按其字节作3DES密钥。
 */
public class EsbKeyFactory {
    private static Log log = LogFactory.getLog(EsbKeyFactory.class);

    /** 查询主密钥 */
    private static final String SQL_MASTER_KEY = "SELECT MASTER_KEY FROM ESB_MASTER_KEY WHERE UID = ?";

    private static EsbKeyFactory instance = null;

    /** 是否做安全认证 */
    private static boolean isAuth = true;

    public EsbKeyFactory() {
    }

    public static synchronized EsbKeyFactory getInstance() {
        if (instance == null) {
            refreshIsAuth();
            instance = new EsbKeyFactory();
        }
        return instance;
    }

    /**
     * 从配置重新读取是否做安全认证(isAuth，缺省为true)
     */
    public static void refreshIsAuth() {
        String value = Config.getLogProperty("isAuth");
        // Only the value false, ignoring case and surrounding spaces, turns authentication off. A
        // missing entry or any other text, such as no, keeps it on.
        isAuth = !"false".equalsIgnoreCase(value == null ? null : value.trim());
        if (log.isInfoEnabled()) log.info("安全认证开关isAuth=" + isAuth);
    }

    /**
     * 是否做安全认证
     */
    public boolean getAuth() {
        return isAuth;
    }

    /**
     * 当前日期yyyyMMdd
     */
    public String getCurrentDate() {
        return new SimpleDateFormat("yyyyMMdd").format(new Date());
    }

    /**
     * 取机构的主密钥
     * @param uid 机构编码
     * @return 主密钥，机构不存在时返回null
     */
    public byte[] getMasterKey(String uid) throws Exception {
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            con = DatabaseConnection.getConn();
            ps = con.prepareStatement(SQL_MASTER_KEY);
            ps.setString(1, uid);
            rs = ps.executeQuery();
            if (rs.next()) {
                // Only the first matching row is used, and trimming keeps surrounding spaces in
                // the stored key out of the key bytes.
                return rs.getString(1).trim().getBytes("UTF-8");
            }
            if (log.isWarnEnabled()) log.warn("机构[" + uid + "]没有主密钥");
            return null;
        } finally {
            // Runs on every path, including a missing row or a failed query.
            DatabaseConnection.free(rs, ps, con);
        }
    }

    /**
     * 取机构当日的工作密钥：同一机构同一日期得到同一密钥，由主密钥加密机构和日期的MD5得出
     * @param uid 机构编码
     * @param date 工作日期yyyyMMdd
     * @return 24字节工作密钥，机构不存在时返回null
     */
    public byte[] getWorkKey(String uid, String date) throws Exception {
        byte[] masterKey = getMasterKey(uid);
        if (masterKey == null) {
            return null;
        }
        // The seed is the 32-character lowercase hex MD5 of uid followed by the yyyyMMdd date,
        // taken as 32 UTF-8 bytes.
        byte[] seed = encryptMd5((uid + date).getBytes("UTF-8")).getBytes("UTF-8");
        // copyOf keeps the first 24 bytes of the ciphertext and would pad with zeros if the
        // ciphertext were shorter.
        return Arrays.copyOf(encrypt3DES(seed, masterKey), 24);
    }

    public static byte[] decodeBase64(String str) {
        return StandardCdToXml.decodeBase64(str);
    }

    public static byte[] encrypt3DES(byte[] data, byte[] key) throws Exception {
        return Des.encrypt3DES(data, key);
    }

    public static byte[] decrypt3DES(byte[] data, byte[] key) throws Exception {
        return Des.decrypt3DES(data, key);
    }

    /**
     * MD5摘要
     * @return 32位小写十六进制字符串
     */
    public static String encryptMd5(byte[] data) throws Exception {
        return Hex.encodeHexString(MessageDigest.getInstance("MD5").digest(data));
    }
}
