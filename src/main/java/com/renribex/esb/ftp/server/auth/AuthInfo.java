/*
 * Holds one user's id and password and checks a requested password against the stored one by
 * exact, case-sensitive comparison.
 */
package com.renribex.esb.ftp.server.auth;

/**
 * <p>Title:用户认证信息</p>
 */
public class AuthInfo {

	private String uid;

	private String passWord;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getPassWord() {
		return passWord;
	}

	public void setPassWord(String passWord) {
		this.passWord = passWord;
	}

	/**
	 * 校验密码
	 * @param passwd 用户请求中的密码
	 * @return 是否一致
	 */
	public boolean doAuth(String passwd) {
		// A null stored password rejects every request, including a null one.
		return passWord != null && passWord.equals(passwd);
	}
}
