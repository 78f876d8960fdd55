/*
 * Authenticates each provider request. A login request (flag L) gets the institution's work key,
 * Base64-encoded, and its work date from ChannelScrtAuthenticate. Any other request has its data
 * checked against the uid, series and workDay headers.
 */
package com.renribex.esb.provider.security;

import com.renribex.esb.provider.connector.AuthResultBean;
import com.renribex.esb.provider.connector.SecurityAuthWork;
import com.renribex.esb.pack.standardxml.StandardCdToXml;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 安全认证工作类(web.xml中securityAuthClassName)：
 * 登录请求(flag=L)同步工作密钥，其他请求校验报文签名
 */
public class EsbSecurityAuthWork implements SecurityAuthWork {
    private static Log log = LogFactory.getLog(EsbSecurityAuthWork.class);

    public void doAuth(AuthResultBean authbean) {
        ChannelScrtAuthenticate auth = new ChannelScrtAuthenticate();
        String uid = authbean.getReqHead("uid");
        boolean login = "L".equals(authbean.getReqHead("flag"));
        // Failure defaults are set before any work, so an exception, which is only logged, leaves
        // result F. The flag stays AUTH_INIT for logins and AUTH_FAILURE otherwise.
        authbean.setAuthflag(login ? AuthResultBean.AUTH_INIT : AuthResultBean.AUTH_FAILURE);
        authbean.addRspHead("result", "F");
        try {
            if (login) {
                // 登录：返回主密钥加密的工作密钥和工作日期
                EsbWorkKey ewk = new EsbWorkKey();
                auth.synWorkKey(uid, ewk);
                authbean.addRspHead("workKey", StandardCdToXml.encodeBase64(ewk.getValue()));
                authbean.addRspHead("workDay", ewk.getWorkdate());
                // A login reports S only when a non-empty key came back.
                authbean.addRspHead("result", ewk.getValue().length > 0 ? "S" : "F");
            } else {
                String result = auth.doAuth(authbean.getReqdata(), uid,
                    authbean.getReqHead("series"), authbean.getReqHead("workDay"));
                authbean.addRspHead("result", result);
                // Only an exact S result marks the request as authenticated.
                if ("S".equals(result)) {
                    authbean.setAuthflag(AuthResultBean.AUTH_SUCCESS);
                }
            }
        } catch (Exception e) {
            log.error("机构[" + uid + "]安全认证出错", e);
        }
    }
}
