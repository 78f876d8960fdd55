package com.renribex.esc.ftp.client.helper;

import com.renribex.esb.ftp.utils.MD5Util;

public class PasswordHelper {
	
	
	/**
	 * 
	 * seq 为空时原样返回，否则返回 md5(pwdmd5 + seq)
	 * @param pwdmd5 16进制的md5字符串
	 */
	public static String convert(String pwdmd5,String seq){
		// Only null skips hashing; an empty seq is still hashed.
		if(seq == null){
			return  pwdmd5;
		}else{
			return MD5Util.md5(pwdmd5 + seq);
		}
	}

}
