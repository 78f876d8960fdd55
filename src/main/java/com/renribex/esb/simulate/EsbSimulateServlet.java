/*
 * Simulates an ESB endpoint over HTTP. Each GET or POST waits for the configured delay, reads a
 * binary frame that wraps an XML body, and answers with a stored XML file chosen by the body's
 * SERVICE_CODE and SERVICE_SCENE values. readReqData decodes the frame, doService picks the file
 * through getCode and getFileContent, and writeRspData frames the reply with flag S, or P when the
 * request was unreadable. filePath and sleepTime come from init.
 */
package com.renribex.esb.simulate;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EsbSimulateServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static Log log = LogFactory.getLog(EsbSimulateServlet.class);
	
	/**
	 * Fixed value written as the second UTF string of every reply, whatever the request carried.
	 */
	private static String authId = "88888888";//写死的
	
	private String filePath = "";  //返回数据存放的位置
	
	private int sleepTime = 0;     //响应休眠时间
	
	public void init(ServletConfig config) throws ServletException {
		
		filePath = config.getInitParameter("filePath");
		
		// Thread.sleep uses this value, so it is in milliseconds; a missing or non-numeric
		// sleepTime parameter makes parseInt throw and init fail.
		sleepTime = Integer.parseInt(config.getInitParameter("sleepTime"));
	}

	public void doGet(HttpServletRequest req, HttpServletResponse rsp)
			throws ServletException, IOException {
		this.doPost(req, rsp);
	}
	
	public void doPost(HttpServletRequest req, HttpServletResponse rsp)
			throws ServletException, IOException {
		
		try {
			if (log.isDebugEnabled()) {
				log.debug("EsbSimulateServlet等待" + sleepTime + "秒");
			}
			// An interrupt only cuts the delay short and is logged; the request is still
			// processed.
			Thread.sleep(sleepTime);
		} catch (InterruptedException e) {
			log.error(e.getMessage());
		}
		
		if (log.isDebugEnabled()) {
			log.debug("[EsbSimulateServlet]处理开始。。。。。。");
		}
		
		byte[] reqData = null; //请求数据
		
		byte[] rspData = null; //响应数据
		
		reqData = readReqData(req);
		
		if (null != reqData) {
			// rspData is null when neither the matching file nor default.xml exists; the reply is
			// still flagged S but carries no length or body.
			rspData = doService(reqData);
			//成功！
			writeRspData(rsp.getOutputStream(), rspData, "S", authId);
		} else {
			//失败！！
			writeRspData(rsp.getOutputStream(), null, "P", authId);
		}
		
		if (log.isDebugEnabled()) {
			log.debug("[EsbSimulateServlet]处理结束！");
		}
	}
	
	private byte[] doService(byte[] reqData) {
		byte[] backmsg = null;
		try {
			String strReq = new String(reqData, "UTF-8");
			String serviceCode = getCode(strReq,"SERVICE_CODE");
			String serviceScene = getCode(strReq,"SERVICE_SCENE");
			// The two values are joined into the file name, e.g. 123 and 01 give 12301.xml; a
			// missing tag adds an empty string.
			backmsg = getFileContent(serviceCode + serviceScene);
			if (backmsg != null) {
				backmsg = new String(backmsg, "GBK").trim().getBytes("UTF-8");
			} 
			
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		return backmsg;
	}
	
	private String getCode(String arg, String code) {
		String value = null;
		int index1 = arg.indexOf(code);
		if(index1 == -1) {
			log.error(code +"不存在");
			return "";
		}
		
		// Takes the text between the last '>' before the first '</' after the name: in
		// <SERVICE_CODE>123</SERVICE_CODE> the name is at 1, '</' is 16 further on, the last '>'
		// before 17 is at 13, giving 123.
		int index2 = arg.substring(index1).indexOf("</");
		
		int index3 = arg.substring(0, index1 + index2).lastIndexOf(">");
		
		value = arg.substring(index3 + 1, index1 + index2);
		
		if (log.isDebugEnabled()) {
			log.debug(code + " = " + value);
		}
		
		return value;
	}
	
	private byte[] readContent(DataInputStream input, byte[] reqData) {
		int offset = 0;
		byte[] buff = new byte[1024];
		int len = 0;
		try {
			while ((len = input.read(buff)) != -1) {
				// A chunk that would run past the declared length is dropped whole, and reading
				// goes on to end of stream; any unfilled tail stays zero.
				if ((offset + len) <= reqData.length) {
					System.arraycopy(buff, 0, reqData, offset, len);
					offset += len;
				} 
			}
		} catch (IOException e) {
			if (log.isErrorEnabled()) {
				log.error("读取请求内容出错：", e);
			}
		}
		
		return reqData;
	}
	
	private void writeContent(HttpServletResponse response, byte[] data) {
		OutputStream out = null;
		try {
			out = response.getOutputStream();
			out.write(data);
		} catch (IOException e) {
			log.error("写入响应数据出错", e);
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
			}
		}
	}
	
	private byte[] getFileContent(String fileName) {
		FileInputStream fileStream = null;
		try {
			String path = fileName;
			if (!"".equals(path)) {
				path = filePath.trim() + "/" + fileName +".xml";
			}
			
			File file = new File(path);
			// Canonical paths resolve any .. in the name, so a name leading outside filePath falls
			// back to default.xml, just as a missing file does.
			if (!file.exists() || !file.getCanonicalPath().startsWith(new File(filePath.trim()).getCanonicalPath() + File.separator)) { //文件不存在或不在filePath下，则使用默认文件
				path = filePath.trim() + "/" + "default.xml";
				file = new File(path);
				if (!file.exists()) {
					return null;
				}
			}
			
			log.debug("读取文件：" + file.getAbsolutePath());
			
			fileStream = new FileInputStream(file);
			// The buffer is sized from available(); if the reads overflow it, put throws, the
			// catch below handles it, and null is returned.
			ByteBuffer bb = ByteBuffer.allocate(fileStream.available());
            
				byte[] b = new byte[1024 * 10];
			      
				int count = 0;
				while ((count = fileStream.read(b)) != -1) {
				    bb.put(b, 0, count);
				}
			
			return bb.array();
		} catch (Exception e) {
			log.error("Exception: " + e.getMessage(), e);
			return null;
		} finally {
			if (fileStream != null) {
				try {
					fileStream.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * 读取request中的ESB格式数据，非ESB格式返回null
	 */
	private byte[] readReqData(HttpServletRequest request) throws IOException {
		DataInputStream dis = null;
		byte[] xmlByte = null;
		try {
			dis = new DataInputStream(new BufferedInputStream(request.getInputStream()));
			// Only a leading int of 1 marks the ESB frame; any other value leaves xmlByte null, so
			// the caller replies with P.
			int flags = dis.readInt();
			if (flags == 1) { //ESB格式
				// Both UTF strings are read only to advance the stream.
				dis.readUTF(); //authFlags
				dis.readUTF(); //authId
				int length = dis.readInt();
				// The check is skipped when getContentLength reports -1 (unknown). A negative
				// length fails the array allocation, and every exception here yields null.
				if (request.getContentLength() >= 0 && length > request.getContentLength()) {
					throw new IOException("请求数据长度无效[" + length + "]");
				}
				xmlByte = new byte[length];
				xmlByte = this.readContent(dis, xmlByte);
				
			} 
			
		} catch (Exception e) {
			log.error("读取请求数据出错", e);
			xmlByte = null;
		} finally {
			if (null != dis) {
				try {
					dis.close();
				} catch (IOException e) {
					
					e.printStackTrace();
				}
			}
		}
		
		return xmlByte;
	}
	
	/**
	 * 返回报文使用ESB格式
	 */
	private void writeRspData(OutputStream os, byte[] xmlData, String authFlags, String authId) {
		DataOutputStream dos = null;
		try {
			dos = new DataOutputStream(os);
			// Unlike the request, the reply has no leading int; the length and body follow only
			// when there is data.
			dos.writeUTF(authFlags);
			dos.writeUTF(authId);
			if (xmlData != null) {
				dos.writeInt(xmlData.length);
				dos.write(xmlData);
			} 
			
			dos.flush();
		} catch (IOException e) {
			log.error("写入响应数据出错", e);
		} finally {
			try {
				if (null != dos) {
					dos.close();
				}
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
