/*
 * Reloads Config and the auth switch of EsbKeyFactory on any GET or POST. It reports the outcome
 * only in the "result" header, "success" or "fail", and writes no body.
 */
package com.renribex.esb.provider.connector;

import com.renribex.esb.client.config.Config;
import com.renribex.esb.provider.security.EsbKeyFactory;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefreshAuthServlet extends HttpServlet
{

    private static final long serialVersionUID = 1L;

    /** 系统日志句柄 */
    private Log log = LogFactory.getLog(RefreshAuthServlet.class);


    public void doGet(HttpServletRequest req, HttpServletResponse rep)
    {
        doPost(req, rep);

    }


    public void doPost(HttpServletRequest req, HttpServletResponse rep)
    {
        String result = "fail";
        try
        {
        	Config.refresh();
        	EsbKeyFactory.refreshIsAuth();
        	// This is reached only if both refresh calls return normally; an exception from either
        	// one leaves the result as "fail".
        	result = "success";
        	log.info("刷新成功");
		} catch (Exception e) {
			log.error("刷新失败", e);
		}
    	// Set outside the try, so the header is sent on success and on failure alike.
    	rep.setHeader("result", result);
    }

}
