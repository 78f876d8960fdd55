/*
 * Authenticates a channel message by Base64-decoding and 3DES-decrypting its MD5 with the work key
 * for an organization and date, then comparing it with the message's own MD5. It also fills an
 * EsbWorkKey with the current work key encrypted under the organization's master key. Both methods
 * get keys from the shared EsbKeyFactory singleton.
 */
package com.renribex.esb.provider.security;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 安全认证
 */
public class ChannelScrtAuthenticate {
    private static Log log = LogFactory.getLog(ChannelScrtAuthenticate.class);

    public ChannelScrtAuthenticate() {

    }

    /**
     * 安全认证：用工作密钥解密报文的MD5并与报文计算出的MD5比较
     * @param msg 传入参数报文
     * @param uid  机构编码
     * @param strDes   3DES加密后的MD5密钥
     * @param date   时间
     * @return 认证通过或未开启认证返回"S"，否则返回"F"
     */
    public String doAuth(byte[] msg, String uid, String strDes, String date) throws Exception {

        try {
            EsbKeyFactory factory = EsbKeyFactory.getInstance();
            byte[] esbWorkKey = factory.getWorkKey(uid, date);
            // With the auth switch off every message passes, but the work key is fetched first, so
            // an exception there yields "F" either way.
            if (factory.getAuth()) {
                byte[] recMd5Tmp = EsbKeyFactory.decodeBase64(strDes);
                byte[] recMd5 = EsbKeyFactory.decrypt3DES(recMd5Tmp, esbWorkKey);
                String esbMd5 = EsbKeyFactory.encryptMd5(msg);
                // The decrypted bytes are decoded with the platform default charset before being
                // compared with the locally computed MD5 string.
                if (new String(recMd5).equals(esbMd5)) {
                    return "S";
                } else {
                    return "F";
                }
            } else {
                return "S";
            }
        } catch (Exception e) {
            // Any exception from key lookup, Base64 decoding or decryption is logged and turned
            // into "F" instead of being thrown.
            if(log.isErrorEnabled()) log.error("安全认证错误!",e);
            return "F";
        }

    }

    /**
     * 同步workKey的值
     * @param uid  机构编码
     * @param ewk    EsbWorkKey值
     */
    public void synWorkKey(String uid, EsbWorkKey ewk) throws Exception {

        byte[] strDes = "".getBytes();
        EsbKeyFactory ekf = new EsbKeyFactory();
        // The date comes from a new factory instance, while the keys come from the singleton.
        String date = ekf.getCurrentDate();
        try {
            EsbKeyFactory factory = EsbKeyFactory.getInstance();
            byte[] workKeyTmp = factory.getWorkKey(uid, date);
            byte[] masterKeyTmp = factory.getMasterKey(uid);
            // Without a master key, the value keeps its initial bytes instead of an encrypted key.
            if (null != masterKeyTmp) {
                strDes = EsbKeyFactory.encrypt3DES(workKeyTmp, masterKeyTmp);
            }
            // ewk is changed only after all key work succeeds, so a failure leaves it untouched
            // and the exception is rethrown.
            ewk.setWorkdate(date);
            ewk.setUid(uid);
            ewk.setValue(strDes);
        } catch (Exception e) {
            if(log.isErrorEnabled()) log.error("同步workKey出错!",e);
            throw e;
        }

    }


}
