/*
 * Sends a download request to an HTTP endpoint and returns the reply. The five constructor fields
 * are packed into a JSON object, which is written as the UTF-8 request body. The whole response is
 * then read back as one string. The connection comes from BaseHttp's HttpURLConnection helper.
 * That connection must allow output, because the body is written before the response is read.
 */
package com.renribex.esc.ftp.client.http;

import com.renribex.esb.ftp.common.error.FtpException;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpGet extends BaseHttp{
    private String sysCode;
    private String transCode;
    private String serverGroupId;
    private String remotePath;
    private String remoteFile;
    private static final Logger log = LoggerFactory.getLogger(HttpGet.class);

   public HttpGet(String sysCode, String transCode, String serverGroupId, String remotePath, String remoteFile) {
        this.sysCode = sysCode;
        this.transCode = transCode;
        this.serverGroupId = serverGroupId;
        this.remotePath = remotePath;
        this.remoteFile = remoteFile;
    }

    /**
     *执行http调用下载接口操作
     */
    public String doOpbHttpGet(String OpbUrl)throws IOException,FtpException {
        // An empty url is rejected with FTSE3015. Because the check calls isEmpty, the url must
        // not be null.
        if (OpbUrl.isEmpty() ){
            log.error("url地址输入为null!");
            throw new FtpException("FTSE3015","url地址输入为null");
        }

       //设置连接
        HttpURLConnection connection = HttpURLConnection(OpbUrl);

        DataOutputStream out = new DataOutputStream(connection.getOutputStream());
        // 加入数据
        out.write(PostOpbGetData().toString().getBytes("utf-8"));
        // The JSON is built a second time for this log line, so the logged text matches the body
        // only while the fields stay unchanged.
        log.debug("请求下载数据:"+PostOpbGetData().toString());
        out.flush();
        // Closing the output stream finishes the request body before the response is requested.
        out.close();

        log.debug("完成http调用下载接口请求");

        //返回响应状态信息并接收应答数据
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
        StringBuffer sb = new StringBuffer("");

        String line = "";
        // readLine strips line terminators, so a multi-line response comes back joined without
        // newlines.
        while ( ( line = reader.readLine() ) != null) {
            sb.append(line);
        }

        reader.close();
        // 断开连接
        connection.disconnect();

        log.debug("响应成功");
        return sb.toString();
    }

    /**
     * 将需要下载的文件数据整合为json对象通过http发送
     */

    protected JSONObject PostOpbGetData(){
        // These keys are what the endpoint receives; each value is whatever the constructor or a
        // setter last stored.
        JSONObject jsondata = new JSONObject();
        jsondata.put("sysCode",sysCode);
        jsondata.put("transCode",transCode);
        jsondata.put("serverGroupId",serverGroupId);
        jsondata.put("remotePath",remotePath);
        jsondata.put("remoteFile",remoteFile);

        return jsondata;
    }

    /////////get和set方法
    public String getSysCode() {
        return sysCode;
    }

    public void setSysCode(String sysCode) {
        this.sysCode = sysCode;
    }

    public String getTransCode() {
        return transCode;
    }

    public void setTransCode(String transCode) {
        this.transCode = transCode;
    }

    public String getServerGroupId() {
        return serverGroupId;
    }

    public void setServerGroupId(String serverGroupId) {
        this.serverGroupId = serverGroupId;
    }

    public String getRemotePath() {
        return remotePath;
    }

    public void setRemotePath(String remotePath) {
        this.remotePath = remotePath;
    }

    public String getRemoteFile() {
        return remoteFile;
    }

    public void setRemoteFile(String remoteFile) {
        this.remoteFile = remoteFile;
    }
}
