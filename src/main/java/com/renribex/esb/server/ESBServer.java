/*
 * Servlet entry point that reads a length-prefixed request body over HTTP and unpacks it into
 * CompositeData. The data runs through the service from ServiceFactory, and the packed result goes
 * back with the same 4-byte length prefix. init fixes the EAI_HOME system property once,
 * preferring the servlet init parameter, then an existing system property, then the environment
 * variable. A flag header of L marks a status check with no body, which gets only a state header.
 * The state header S or F tells the client whether processing succeeded, and on failure the body
 * is a packed error record with code 999999.
 */
package com.renribex.esb.server;

import com.dc.eai.data.CompositeData;
import com.renribex.esb.pack.standardxml.PackUtil;
import com.renribex.esb.server.global.DataUtils;
import com.renribex.esb.server.global.HttpConnUtil;
import com.renribex.esb.server.global.RequestData;
import com.renribex.esb.server.service.ServiceFactory;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ESBServer extends HttpServlet {
	private static final long serialVersionUID = 1L;
	
	private static Log log = LogFactory.getLog(ESBServer.class);

	public void init(ServletConfig config) throws ServletException {
		/** 设置公共配置路径EAI_HOME*/
		String filePath = config.getInitParameter("EAI_HOME");
		// An init parameter overrides any EAI_HOME already set as a system property; an empty
		// value is ignored.
		if(null!=filePath && !"".equals(filePath)){
			System.setProperty("EAI_HOME",filePath);
		}
		
		String eai_home = System.getProperty("EAI_HOME");
		if(null!=eai_home && !"".equals(eai_home)){			
			if(log.isInfoEnabled())
				log.info("ESBServer启动成功,EAI_HOME=["+System.getProperty("EAI_HOME")+"]");
		}else{
			// The environment is consulted only when the property is unset or empty.
			eai_home= System.getenv("EAI_HOME");
			if(null!=eai_home && !"".equals(eai_home)){
				System.setProperty("EAI_HOME",eai_home);
				if(log.isInfoEnabled())
					log.info("ESBServer启动成功,EAI_HOME=["+System.getProperty("EAI_HOME")+"]");
			}else{
				// Failure is only logged; init does not throw, so the servlet still starts without
				// EAI_HOME.
				if(log.isErrorEnabled())
					log.error("ESBServer启动失败,没有设置EAI_HOME,当前的EAI_HOME=["+System.getProperty("EAI_HOME")+"]");
			}
		}
	}
	
	public void service(HttpServletRequest req, HttpServletResponse rsp ) throws ServletException, IOException {
		if(log.isInfoEnabled())
			log.info("[ESBServer]新请求接入处理开始");
		//读取请求数据
		RequestData requestData = null;
		//保存返回数据
		byte[] rspData = null;
		try{
			//读取请求数据
			requestData = readReqData(req);
			//接入引擎处理:交易报文(交易状态验证报文没有请求数据，只返回状态)
			if (requestData.getReqData() != null) {
				// Status-check requests carry null request data, so rspData stays null and only
				// the state header is sent.
				rspData = doService(requestData.getReqData());
			}
			//返回数据到客户端
			writeContent(rsp, rspData, "S");
		}
		catch(Exception e){
			if(log.isErrorEnabled())
				log.error("[ESBServer]处理异常", e);
			// Any exception from reading or processing, including a rejected length, becomes a
			// packed error response under state F, with the exception message as the error text.
			CompositeData retData = DataUtils.getRetData("999999",e.getMessage(),"F");
			rspData = PackUtil.pack(retData);
			writeContent(rsp, rspData, "F");
		}
		if(log.isDebugEnabled())
			log.debug("[ESBServer]处理结束！");
	}
	
	/**
	 * 读取请求数据
	 * 
	 * @param request
	 * @return
	 * @throws IOException
	 */
	private RequestData readReqData(HttpServletRequest request)throws IOException {
		DataInputStream dis = null;
		RequestData datas = null;
		try {
			String flag = request.getHeader("flag");
			dis = new DataInputStream(new BufferedInputStream(request
					.getInputStream()));
			datas = new RequestData();

			// 交易状态验证报文
			if ("L".equals(flag)) {
				datas.setUid(request.getHeader("uid"));
				datas.setFlag(flag);
			}
			// 交易报文
			else {
				datas.setSeries(request.getHeader("series"));
				datas.setUid(request.getHeader("uid"));
				datas.setWorkDay(request.getHeader("workDay"));
				datas.setFlag(flag);

				// The body starts with a 4-byte big-endian length, as DataInputStream reads it.
				int length = dis.readInt();
				int contentLength = request.getContentLength();
				// getContentLength returns -1 when unknown, which skips the upper bound; otherwise
				// the 4 prefix bytes are subtracted, so a 104-byte body allows a length of at most
				// 100.
				if (length < 0 || (contentLength >= 0 && length > contentLength - 4)) {
					throw new IOException("请求数据长度无效[" + length + "]");
				}
				byte[] reqData = HttpConnUtil.readLenContent(dis, length);
				datas.setReqData(reqData);
			}
		} catch (IOException e) {
			if (log.isErrorEnabled())
				log.error("读取请求数据出错", e);
			throw e;
		} finally {
			if (null != dis){
				try{dis.close();
				dis = null;}catch(IOException e){}
			}
		}
		return datas;
	}
	
	/**
	 * 进行交易处理
	 * 
	 * @param reqByte
	 *            请求报文字节数组
	 * @return 返回报文字节数组
	 */
	private byte[] doService(byte[] reqByte){
		//1报文解析
		CompositeData reqData = PackUtil.unpack(reqByte);
		if(log.isDebugEnabled())
			log.debug("请求数据为["+reqData+"]");
		// 运行服务
		CompositeData retData = ServiceFactory.getService().exec(reqData);
		if(log.isDebugEnabled())
			log.debug("返回结果为["+retData+"]");
		// 报文打包
		return PackUtil.pack(retData);
	}
	
	private void writeContent(HttpServletResponse response, byte[] data,String status) {
		DataOutputStream out = null;
		try {
			if (status != null) {
				// The header is set before anything is written, since headers added after the
				// response is committed are ignored.
				response.setHeader("state", status);
			}
			if (data != null) {
				out = new DataOutputStream(response.getOutputStream());
				// Mirrors the request framing: a 4-byte length followed by the packed bytes.
				out.writeInt(data.length);
				out.write(data);
				out.flush();
			}
		} catch (IOException e) {
			// Write failures are only logged, so service never sees them.
			if (log.isErrorEnabled())
				log.error("写入响应数据出错", e);
		} finally {
			try {
				if (out != null){
					out.close();
				}
			} catch (IOException e) {
			}
		}
	}
}
