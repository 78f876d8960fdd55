/*
 * Uploads a file through FtpPut and then reports the result to an HTTP endpoint. Each doPutOpbFile
 * overload takes the transaction code from the FtpPut and runs its upload, with an optional
 * timeout and delete flag. It stores the returned transfer-platform path in ftsPath, then calls
 * doOpbHttpPut. That method posts sysCode, transCode, serverGroupId, remotePath and ftsPath as a
 * UTF-8 JSON body and returns the response text. Each call overwrites transCode and ftsPath on the
 * instance.
 */
package com.renribex.esc.ftp.client.http;

import com.renribex.esb.ftp.common.error.FtpException;
import com.renribex.esc.ftp.client.upload.FtpPut;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpPut extends BaseHttp{
    private String sysCode ;
    private String transCode;
    private String serverGroupId;
    private String remotePath;
    private String ftsPath;

    private static final Logger log = LoggerFactory.getLogger(HttpPut.class);

    public HttpPut(String sysCode, String transCode, String serverGroupId, String remotePath, String ftsPath) {
        this.sysCode = sysCode;
        this.transCode = transCode;
        this.serverGroupId = serverGroupId;
        this.remotePath = remotePath;
        this.ftsPath = ftsPath;
    }

    /**
     *上传时构建对象  根据需求自行选择构造方法
     */
    public HttpPut(String sysCode,String serverGroupId,String remotePath){
        // This constructor leaves transCode and ftsPath null. They must be filled by doPutOpbFile
        // or the setters before doOpbHttpPut runs, since that method calls ftsPath.isEmpty().
        this.sysCode = sysCode;
        this.serverGroupId = serverGroupId;
        this.remotePath = remotePath;
    }


    /**
     * 执行文件上传函数
     */

    public String doPutOpbFile(FtpPut ftpPut,String OpbUrl)throws FtpException,IOException {
        // The upload runs first. If it throws, no HTTP request is sent, but transCode has already
        // been overwritten.
        this.transCode = ftpPut.getTranCode();
        this.ftsPath = ftpPut.doPutFile();
        log.debug("文件上传成功,上传到文件传输平台的路径为"+ftsPath);
        return doOpbHttpPut(OpbUrl);
    }

    /**
     * Same flow, with the timeout passed on to doPutFile; FtpPut decides what unit the timeout
     * uses.
     */
    public  String doPutOpbFile(FtpPut ftpPut,String OpbUrl,long timeout)throws FtpException,IOException{
        this.transCode = ftpPut.getTranCode();
        this.ftsPath = ftpPut.doPutFile(timeout);
        log.debug("文件上传成功,上传到文件传输平台的路径为"+ftsPath);
        return doOpbHttpPut(OpbUrl);
    }

    /**
     * Same flow, also passing deleFlag on to doPutFile.
     */
    public  String doPutOpbFile(FtpPut ftpPut,String OpbUrl,long timeout,boolean deleFlag)throws FtpException,IOException {
        this.transCode = ftpPut.getTranCode();
        this.ftsPath = ftpPut.doPutFile(timeout,deleFlag);
        log.debug("文件上传成功,上传到文件传输平台的路径为"+ftsPath);
        return doOpbHttpPut(OpbUrl);
    }

    /**
     * 执行http调用上传接口请求的操作
     */

    public String doOpbHttpPut(String OpbUrl)throws IOException,FtpException {
        // An empty url fails with FTSE3017, unlike HttpGet, which uses FTSE3015. An empty ftsPath
        // then fails with FTSE3015.
        if (OpbUrl.isEmpty() ){
            log.error("url地址输入为null!");
            throw new FtpException("FTSE3017","url地址输入为null");
        }

        if (ftsPath.isEmpty())
        {
            log.error("ftsPath地址输入为null!");
            throw new FtpException("FTSE3015","ftsPath地址输入为null");
        }

        //设置连接
        HttpURLConnection connection = HttpURLConnection(OpbUrl);

        DataOutputStream out = new DataOutputStream(connection.getOutputStream());
        // 加入数据
        out.write(PostOpbPutData().toString().getBytes("utf-8"));
        // The JSON is rebuilt for this log line; the body was already written from a separate but
        // equal object.
        log.debug("请求接口数据:"+PostOpbPutData().toString());
        out.flush();
        out.close();

        log.debug("完成http调用上传接口请求");

        //返回响应状态信息并接收应答数据
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
        StringBuffer sb = new StringBuffer("");

        String line = "";
        // Lines are joined without separators, so the response's newlines are dropped.
        while ( ( line = reader.readLine() ) != null) {
            sb.append(line);
        }

        reader.close();
        // 断开连接
        connection.disconnect();
        log.debug("应答成功");
        return sb.toString();
    }


    /**
     * 组装对象通过http上传
     */
    protected JSONObject PostOpbPutData(){
        // ftsPath holds the platform path returned by the upload when doPutOpbFile ran, or
        // otherwise whatever setFtsPath stored.
        JSONObject jsondata = new JSONObject();

        jsondata.put("sysCode",sysCode);
        jsondata.put("transCode",transCode);
        jsondata.put("serverGroupId",serverGroupId);
        jsondata.put("remotePath",remotePath);
        jsondata.put("ftsPath",ftsPath);

        return jsondata;
    }

    //////////////get和set方法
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

    public String getFtsPath() {
        return ftsPath;
    }

    public void setFtsPath(String ftsPath) {
        this.ftsPath = ftsPath;
    }
}
