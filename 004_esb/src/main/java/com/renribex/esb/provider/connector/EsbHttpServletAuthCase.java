package com.renribex.esb.provider.connector;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.renribex.esb.client.converter.PackUtil;
import com.renribex.esb.provider.security.EsbKeyFactory;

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
 * esb provider HttpServlet
 */
public class EsbHttpServletAuthCase extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static Log log = LogFactory.getLog(EsbHttpServletAuthCase.class);

	private String dispatchClassName = null;
	
	private String securityAuthClassName= null;

	public EsbHttpServletAuthCase() {
		super();
	}

	public void init(ServletConfig config) throws ServletException {
		dispatchClassName = config.getInitParameter("dispatchClassName");
		securityAuthClassName =config.getInitParameter("securityAuthClassName");
		EsbKeyFactory.getInstance();
	}

	
	public void doGet(HttpServletRequest req, HttpServletResponse rsp){
		doPost(req, rsp);
	}

	/**
	 * 
	 * doPost
	 * @param req 请求
	 * @param rsp 返回
	 *
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse rsp){
		AuthResultBean authbean = new AuthResultBean();
		CompositeData reqData = null; 
		CompositeData rspData = null; //返回数据的的composite
		byte[] rspDatas = null;//返回的字节流
		try {
			this.readReqData(req, authbean);
			SecurityAuthWork work = getSecurityAuthWork();
			work.doAuth(authbean);
			//01进行业务处理，02设定认证不通过异常
			if(!"00".equals(authbean.getAuthflag())){
				if("01".equals(authbean.getAuthflag())){
					reqData = PackUtil.unpack(authbean.getReqdata());
					rspData = getDispatcher().doDispatcher(reqData);
					rspDatas = PackUtil.pack(rspData);
					authbean.setRspData(rspDatas);
				}else if("02".equals(authbean.getAuthflag())){//认证失败
					reqData = PackUtil.unpack(authbean.getReqdata());
					rspDatas = PackUtil.pack(setAuthError(reqData));
					authbean.setRspData(rspDatas);
				}
			}
			this.writeRspData(rsp, authbean);
		}catch (Exception e) {
			log.error("服务处理异常",e);
		}
	}

	
	public void setReqMap(HttpServletRequest req,AuthResultBean authb){
		String flag = req.getHeader("flag");
		String uid = req.getHeader("uid");
		String workDay = req.getHeader("workDay");
		String series=req.getHeader("series");
		if (log.isInfoEnabled()) {
			log.info("获取请求头信息:" + "flag:" + flag +","+"uid:"+ uid+","+"workDay:" + workDay
					+ "," + "series:" + series + ".");
		}
		authb.addReqHead("flag", flag);
		authb.addReqHead("uid", uid);
		authb.addReqHead("workDay", workDay);
		authb.addReqHead("series", series);
	}	
	
	/**
	 * 从输入流中读取请求数据
	 * 
	 * @param req
	 * @param authb
	 */
	public void readReqData(HttpServletRequest req,AuthResultBean authb) {
		DataInputStream dis = null;
		this.setReqMap(req, authb);
		try {
			String flag=(String)authb.getReqMap().get("flag");
			dis = new DataInputStream(new BufferedInputStream(req
					.getInputStream()));
			if (!"L".equals(flag)) {// 非登录环节
				byte[] xmlByte = new byte[dis.readInt()];
				
				dis.readFully(xmlByte);
				if (log.isInfoEnabled() && null != xmlByte) {
					log.info("请求报文长度:" + xmlByte.length);
					log.info("请求报文是:" + new String(xmlByte));
				}
				authb.setReqdata(xmlByte);
			}
		} catch (IOException e) {
			log.error("读取请求数据出错", e);
			return;
		} finally {
			try {
				if (null != dis) {
					dis.close();
					dis = null;
				}
			} catch (IOException e) {
				log.error("关闭流出错", e);
			}
		}
	}

	/**
	 * write data to http
	 *
	 * @param rsp
	 * @param bean
	 */
	public void writeRspData(HttpServletResponse rsp, AuthResultBean bean) {
		DataOutputStream dos = null;
		byte[] repdata = null;
		Map repMap = bean.getRspMap();
		String rslt = (String)repMap.get("result");
		repdata = bean.getRspData();
		EsbKeyFactory ekf =EsbKeyFactory.getInstance();
		rslt = (ekf.getAuth()==true?rslt:"I");//认证是否有效
		rsp.setHeader("result", rslt);
		if ("00".equals(bean.getAuthflag())) {
			rsp.setHeader("workKey", (String)repMap.get("workKey"));
			rsp.setHeader("workDay", (String)repMap.get("workDay"));
			if (log.isInfoEnabled()) {
				log.info("[workKey]同步处理结束！");
			}
		}else if (bean.getRspMap().get("workKey")!=null ){//如果有workKey,认为是登录
			rsp.setHeader("workKey", (String)repMap.get("workKey"));
			rsp.setHeader("workDay", (String)repMap.get("workDay"));
			if (log.isInfoEnabled()) {
				log.info("[EsbHttpServlet]处理结束！");
			}
		}
		try {
			dos = new DataOutputStream(rsp.getOutputStream());
			if (null != repdata) {
				dos.writeInt(repdata.length);
				dos.write(repdata);
				if (log.isInfoEnabled()) {
					log.info("返回报文长度:" + repdata.length);
					log.info("返回报文信息:" + new String(repdata));
				}
			}else{
				byte[] data = "logon".getBytes();
				dos.writeInt(data.length);
				dos.write(data);
				if (log.isInfoEnabled()) {
					log.info("返回报文长度:" + data.length);
					log.info("返回报文信息:" + new String(data));
				}
			}
			if (log.isInfoEnabled()) {
				log.info("返回头信息" + "[result:" + rslt + "," + "workKey:"+ repMap.get("workKey") + ","
						+ "workDay:" + repMap.get("workDay") + ".]");
			}
			dos.flush();
		} catch (IOException e) {
			log.error("写入响应数据出错", e);
			return;
		} finally {
			try {
				if (null != dos) {
					dos.close();
				}
				dos = null;
			} catch (IOException e) {
				log.error("写入响应数据异常", e);
			}
		}
	}

	/**
	 * 获取业务处理类
	 * 
	 * @return
	 */
	private EsbProviderDispatcher getDispatcher() throws Exception {
		Object obj = null;
		obj = Class.forName(dispatchClassName).newInstance();
		EsbProviderDispatcher esbPrvdDsptImpl = (EsbProviderDispatcher) obj;
		return esbPrvdDsptImpl;
	}
	
	private SecurityAuthWork getSecurityAuthWork() throws Exception{
		Object obj = null;
		obj = Class.forName(securityAuthClassName).newInstance();
		SecurityAuthWork saw = (SecurityAuthWork)obj;
		return saw;
	}
	
	/**
	 * 设定认证不通过异常，直接返回异常信息
	 * @param reqData
	 * @return
	 */
	private CompositeData setAuthError(CompositeData reqData){
		reqData.removeObject("BODY");
		CompositeData retdata = new CompositeData();
		Array array = new Array();
		array.addStruct(retdata);
		reqData.addArray("SYS_HEAD.RET", array);
		Field retstatus = new Field(new FieldAttr(FieldType.FIELD_STRING, 10,0));
		retstatus.setValue("F");
		reqData.getStruct("SYS_HEAD").addField("RET_STATUS", retstatus);
 
		Field field = new Field(new FieldAttr(FieldType.FIELD_STRING, 10,0));
		field.setValue("000999");
		retdata.addField("RET_CODE", field);
		field = new Field(new FieldAttr(FieldType.FIELD_STRING, 23,0));
		field.setValue("安全认证不通过");
		retdata.addField("RET_MSG", field);
		return reqData;
	}
	
}
