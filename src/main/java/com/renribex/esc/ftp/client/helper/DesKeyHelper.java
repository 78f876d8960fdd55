/*
 * Builds key bytes: the md5 string itself when seq is null, otherwise the first 24 characters of
 * md5(seq + pwdmd5).
 */
package com.renribex.esc.ftp.client.helper;

import com.renribex.esb.ftp.common.scrt.Des;
import com.renribex.esb.ftp.utils.MD5Util;

public class DesKeyHelper {

	public static byte[] convert(String pwdmd5,String seq){

		if(seq == null){
			return pwdmd5.getBytes(Des.charset);
		}else{
			return MD5Util.md5(seq + pwdmd5).substring(0, 24).getBytes(Des.charset);
		}
	}


}
