package com.renribex.esc.ftp.client.http;

import com.renribex.esc.ftp.comm.constant.SysConst;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * http调用基类：建立POST方式、JSON内容的连接
 */
public class BaseHttp {

    /**
     * 按客户端的超时配置建立http连接
     */
    protected HttpURLConnection HttpURLConnection(String url) throws IOException {
        // Returns an already connected connection, so callers can only write the body and read the
        // reply.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setUseCaches(false);
        connection.setConnectTimeout(SysConst.DefConnectTimeOutInterval);
        // The read timeout spans every retry, e.g. an interval of 10 s and a count of 3 allow 30
        // s.
        connection.setReadTimeout(SysConst.DefSoTimeOutInterval * SysConst.DefSoTimeOutRetryCount);
        connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        connection.connect();
        return connection;
    }
}
