/*
 * Handles a request by copying four headers into an AuthResultBean and, unless the flag header is
 * "L", reading a length-prefixed body into it. It then hands the bean to a SecurityAuthWork that
 * sets the auth flag. Flag "01" sends the unpacked request to an EsbProviderDispatcher and packs
 * its reply, flag "02" turns the request into a failure reply, and any other flag sends only
 * headers plus a fallback body. Both implementation classes are named by init parameters and
 * created by reflection on every request. Any exception is logged and answered with a packed error
 * reply carrying code "999999".
 */
package com.renribex.esb.provider.connector;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.renribex.esb.client.converter.PackUtil;
import com.renribex.esb.provider.security.EsbKeyFactory;
import com.renribex.esb.server.global.DataUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ESB 服务提供方框架servlet，带安全认证
 */

public class EsbHttpServletAuthCase extends HttpServlet
{

    private static final long serialVersionUID = 1L;

    /** 系统日志句柄 */
    private static Log log = LogFactory.getLog(EsbHttpServletAuthCase.class);

    /** 分派动作类名称 */
    private String dispatchClassName = null;

    /** 安全认证工作类名称 */
    private String securityAuthClassName = null;

    public void init(ServletConfig config) throws ServletException
    {
        // These fields are written only here and are afterwards only read by concurrent requests.
        // A missing parameter leaves a field null, so every request fails in reflection and
        // receives the error reply.
        dispatchClassName = config.getInitParameter("dispatchClassName");
        securityAuthClassName = config.getInitParameter("securityAuthClassName");
        // The returned instance is discarded; the call is made only for its side effects at
        // startup.
        EsbKeyFactory.getInstance();

    }


    public void doGet(HttpServletRequest req, HttpServletResponse rsp)
    {
        // GET requests are handled the same way as POST.
        doPost(req, rsp);
    }


    public void doPost(HttpServletRequest req, HttpServletResponse rsp)
    {
        // A fresh bean per request keeps per-request data out of the shared servlet fields.
        AuthResultBean authbean = new AuthResultBean();
        CompositeData requestCD = null;
        // 应答的CompositeData数据
        CompositeData retCompositeData = null;
        // 用于存放响应数据，将retCompositeData装入
        byte[] sendData = null;
        try
        {
            // 获取请求信息
            readReqData(req, authbean);

            // 安全认证
            SecurityAuthWork work = this.getSecurityAuthWork();
            // The work object must set the auth flag on the bean; the branches below depend
            // entirely on it.
            work.doAuth(authbean);

            // For flag "00" no body is packed, so rspData stays null and writeRspData sends only
            // the key headers plus the "logon" body.
            if (!AuthResultBean.AUTH_INIT.equals(authbean
                .getAuthflag()))
            {
                // 验证通过后
                if (AuthResultBean.AUTH_SUCCESS.equals(authbean
                    .getAuthflag()))
                {
                    // 解包
                    requestCD = PackUtil.unpack(authbean.getReqdata());

                    // 调用dispatch 处理
                    retCompositeData = getDispatcher().doDispatcher(requestCD);

                    // 组包
                    sendData = PackUtil.pack(retCompositeData);
                    authbean.setRspData(sendData);
                }
                // 验证失败后
                else if (AuthResultBean.AUTH_FAILURE.equals(authbean
                    .getAuthflag()))
                {
                    // The failure reply is built from the request message itself, so the request
                    // body still has to be unpacked.
                    requestCD = PackUtil.unpack(authbean.getReqdata());
                    sendData =
                        PackUtil.pack(setAuthError(requestCD));
                    authbean.setRspData(sendData);
                }
            }
            // 输出数据
            writeRspData(rsp, authbean);
        }
        catch (Exception e)
        {
            log.error("服务处理异常", e);
            // The error reply replaces any response data set earlier, but response headers already
            // placed in the bean's map are still sent.
            authbean.setRspData(PackUtil.pack(DataUtils.getRetData("999999", e.getMessage(), "F")));
            writeRspData(rsp, authbean);
        }
    }


    public void setReqMap(HttpServletRequest req, AuthResultBean authb)
    {
        // A missing header yields null, which is stored as a null value under its key.
        String flag = req.getHeader("flag");
        String uid = req.getHeader("uid");
        String workDay = req.getHeader("workDay");
        String series = req.getHeader("series");
        if (log.isInfoEnabled())
        {
            log.info(new StringBuffer().append("获取请求头信息:").append("flag:").append(
                flag).append(",").append("uid:").append(uid).append(",").append(
                "workDay:").append(workDay).append(",").append("series:").append(
                series).append(".").toString());
        }
        authb.addReqHead("flag", flag);
        authb.addReqHead("uid", uid);
        authb.addReqHead("workDay", workDay);
        authb.addReqHead("series", series);
    }


    /**
     * 获取请求信息
     * 
     * @param req
     * @param authb
     */
    public void readReqData(HttpServletRequest req, AuthResultBean authb) throws IOException
    {
        DataInputStream dis = null;
        setReqMap(req, authb);
        try
        {
            String flag = (String)authb.getReqMap().get("flag");
            dis = new DataInputStream(new BufferedInputStream(req.getInputStream()));

            // A flag of "L" reads no body, so reqdata stays null.
            if (!"L".equals(flag))
            {
                // 获取数据报文 非登陆请求
                int length = dis.readInt();
                int contentLength = req.getContentLength();
                // The first 4 bytes are the length prefix. With Content-Length 104 a length of up
                // to 100 is accepted; an unknown Content-Length (-1) skips the upper bound.
                if (length < 0 || (contentLength >= 0 && length > contentLength - 4))
                {
                    throw new IOException("请求数据长度无效[" + length + "]");
                }
                byte[] xmlByte = new byte[length];
                // This throws EOFException if the body ends before length bytes have been read.
                dis.readFully(xmlByte);
                if (log.isInfoEnabled() && null != xmlByte)
                {
                    log.info(new StringBuffer().append("请求报文长度:").append(
                        xmlByte.length).toString());
                    log.info(new StringBuffer().append("请求报文是:").append(
                        new String(xmlByte)).toString());
                }
                authb.setReqdata(xmlByte);

            }
        }
        catch (IOException e)
        {
            log.error("读取请求数据出错", e);
            // The exception is rethrown so that doPost's catch sends the error reply.
            throw e;
        }
        finally
        {
            if (null != dis)
            {
                try
                {
                    dis.close();
                    dis = null;
                }
                catch (IOException e)
                {
                    log.error("关闭流出错", e);
                }
            }
        }
    }


    /**
     * 输出返回值
     * 
     * @param rsp
     * @param bean
     */
    public void writeRspData(HttpServletResponse rsp, AuthResultBean bean)
    {

        DataOutputStream dos = null;
        byte[] repdata = null;
        // 用于存取响应头内容
        Map repMap = bean.getRspMap();
        // 响应头内容
        String rslt = (String)repMap.get("result");
        // 响应数据
        repdata = bean.getRspData();

        // 获取是否做安全认证配置信息
        EsbKeyFactory ekf = EsbKeyFactory.getInstance();
        // When auth is switched off, the result header is always "I", whatever the work object
        // set.
        rslt = ekf.getAuth() ? rslt : "I";

        rsp.setHeader("result", rslt);
        // Headers must be set before the body is written below, because once the response is
        // committed, later headers are ignored.
        if (AuthResultBean.AUTH_INIT.equals(bean.getAuthflag()))
        {
            rsp.setHeader("workKey", (String)repMap.get("workKey")); // 动态密钥

            rsp.setHeader("workDay", (String)repMap.get("workDay")); // 工作日期

            if (log.isInfoEnabled())
            {
                log.info("[workKey]同步处理结束！");
            }
        }
        // 存在动态密钥时一并返回
        else
        {
            // With any other flag, key headers are sent only if the work object put a workKey in
            // the response map.
            if (bean.getRspMap().get("workKey") != null)
            {
                rsp.setHeader("workKey", (String)repMap.get("workKey")); // 动态密钥

                rsp.setHeader("workDay", (String)repMap.get("workDay")); // 工作日期

                if (log.isInfoEnabled())
                {
                    log.info("[EsbHttpServlet]处理结束！");
                }
            }
        }
        try
        {
            dos = new DataOutputStream(rsp.getOutputStream());
            if (null != repdata)
            {
                // Uses the same framing readReqData expects: a 4-byte big-endian length followed
                // by that many bytes.
                dos.writeInt(repdata.length);
                dos.write(repdata);
                if (log.isInfoEnabled())
                {
                    log.info(new StringBuffer().append("返回报文长度:").append(
                        repdata.length).toString());
                    log.info(new StringBuffer().append("返回报文信息:").append(
                        new String(repdata)).toString());
                }
            }
            else
            {
                // This fallback body is used whenever no response data was produced, for example
                // for flag "00"; its prefix is 5.
                byte[] data = "logon".getBytes();
                dos.writeInt(data.length);
                dos.write(data);
                if (log.isInfoEnabled())
                {
                    log.info(new StringBuffer().append("返回报文长度:").append(
                        data.length).toString());
                    log.info(new StringBuffer().append("返回报文信息:").append(
                        new String(data)).toString());
                }
            }

            if (log.isInfoEnabled())
            {
                // 动态密钥不写入日志
                log.info(new StringBuffer().append("返回头信息[").append("result:")
                    .append(rslt).append(",").append("workKey:").append(
                        repMap.get("workKey") != null ? "******" : null).append(",").append("workDay:")
                    .append(repMap.get("workDay")).append(".]").toString());
            }
            dos.flush();
        }
        catch (IOException e)
        {
            // Write failures are only logged, so the client may receive a partial reply.
            log.error("写入响应数据出错", e);
        }
        finally
        {
            try
            {
                if (null != dos)
                {
                    dos.close();
                }
                dos = null;
            }
            catch (IOException e)
            {
                log.error("写入响应数据异常", e);
            }
        }

    }


    /**
     * 获得Dispatcher的实现类
     * 
     * 通过servlet初始化参数dispatchClassName获得转发服务实现类，
     * 然后通过 dispatcher.doDispatcher(requestCD);进行处理
     * 
     * @return 实现了EsbProviderDispatcher接口的业务处理类
     */
    private EsbProviderDispatcher getDispatcher() throws Exception
    {
        // A new instance is created on every call through the no-argument constructor, so an
        // implementation keeps no state between requests.
        return (EsbProviderDispatcher)Class.forName(dispatchClassName).newInstance();
    }


    /**
     * 获得SecurityAuthWork实现类
     * 
     * @return 实现了SecurityAuthWork接口的业务处理类
     */
    private SecurityAuthWork getSecurityAuthWork() throws Exception
    {
        // Like getDispatcher, this returns a new instance per request; a class that does not
        // implement SecurityAuthWork fails at this cast.
        return (SecurityAuthWork)Class.forName(securityAuthClassName).newInstance();
    }


    /**
     * 设置响应错误信息
     * 
     * @param reqData
     *            ： 请求参数数据
     * @return 带认证失败信息的报文
     */
    private CompositeData setAuthError(CompositeData reqData)
    {
        // 删除BODY字段
        reqData.removeObject("BODY");

        // Changes and returns the request message itself. BODY is removed, SYS_HEAD gets
        // RET_STATUS "F", and a SYS_HEAD.RET array holds one struct with RET_CODE "000999" and a
        // message.
        CompositeData retdata = new CompositeData();
        Array array = new Array();
        array.addStruct(retdata);
        reqData.addArray("SYS_HEAD.RET", array);

        // 设置RET_STATUS
        Field retstatus = new Field(new FieldAttr(FieldType.FIELD_STRING, 10, 0));
        retstatus.setValue("F");
        reqData.getStruct("SYS_HEAD").addField("RET_STATUS", retstatus);

        Field field = new Field(new FieldAttr(FieldType.FIELD_STRING, 10, 0));
        field.setValue("000999");
        retdata.addField("RET_CODE", field);

        field = new Field(new FieldAttr(FieldType.FIELD_STRING, 23, 0));
        field.setValue("安全认证不通过");
        retdata.addField("RET_MSG", field);

        return reqData;
    }
}
