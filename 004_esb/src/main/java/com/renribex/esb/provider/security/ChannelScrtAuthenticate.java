package com.renribex.esb.provider.security;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 安全认证
 */
public class ChannelScrtAuthenticate {
	/**
	 * static log object
	 */
	private static Log log = LogFactory
			.getLog(ChannelScrtAuthenticate.class);
	/**
	 * 
	 * doAuth
	 * 认证比较用户的MD5加密是否正确
	 * @param requestData 请求报文(最原始)
	 * @param uid
	 * @param strDes 渠道端md5加密
	 * @param date 加密日期
	 *
	 */
	public String doAuth(byte[] requestData,String uid, String strDes, String date)
			throws Exception {
		try {
			//3DES解密后比较MD5
			EsbKeyFactory factory = EsbKeyFactory.getInstance();
			byte[] esbWorkKey = factory.getWorkKey(uid, date);
			//获取认证是否打开
			if (!factory.getAuth()){
				return "S";
			}
			byte[] recMd5Tmp = EsbKeyFactory.decodeBase64(strDes);
			byte[] recMd5 = EsbKeyFactory.decrypt3DES(recMd5Tmp, esbWorkKey);
			String esbMd5 = EsbKeyFactory.encryptMd5(requestData);
			
			if (!new String(recMd5).equals(esbMd5)) {
				//认证不成功
				return "F";
			}
			return "S";
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("安全认证错误!", e);
			}
		}
		return "F";
		 
	}

	
	/**
	 * 
	 * synWorkKey
	 * 同步工作密钥
	 * @param uid
	 * @param ewk
	 * @throws Exception
	 *
	 */
	public void synWorkKey(String uid, EsbWorkKey ewk) throws Exception{
		EsbKeyFactory ekf = new EsbKeyFactory();
		//获取当前日期
		String date = ekf.getCurrentDate();
		
		byte[] strDes = "".getBytes();
		try {
			//获取主密钥和工作密钥
			EsbKeyFactory factory = EsbKeyFactory.getInstance();
			byte[] workKeyTmp = factory.getWorkKey(uid, date);
			byte[] masterKeyTmp = factory.getMasterKey(uid);
		
			//3des加密
			if (null !=masterKeyTmp){
				strDes = EsbKeyFactory.encrypt3DES(workKeyTmp, masterKeyTmp);
			}
			ewk.setWorkdate(date);
			ewk.setUid(uid);
			ewk.setValue(strDes);
			
		}catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("同步workKey出错!", e);
			}
		}
	}
}
