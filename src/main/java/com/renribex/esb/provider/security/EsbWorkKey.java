/*
 * Value object filled by ChannelScrtAuthenticate.synWorkKey during login. It holds the institution
 * code, the work date and the encrypted work key, which is sent back Base64-encoded.
 */
package com.renribex.esb.provider.security;

/**
 * 工作密钥：机构编码、工作日期和主密钥加密后的工作密钥
 */
public class EsbWorkKey {

    /** 机构编码 */
    private String uid = null;

    /** 工作日期(yyyyMMdd) */
    private String workdate = null;

    /** 用主密钥3DES加密后的工作密钥 */
    private byte[] value = null;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getWorkdate() {
        return workdate;
    }

    public void setWorkdate(String workdate) {
        this.workdate = workdate;
    }

    public byte[] getValue() {
        return value;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }
}
