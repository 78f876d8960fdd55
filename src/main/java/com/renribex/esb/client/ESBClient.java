/*
 * Sends a service request to an ESB and returns its reply. The CompositeData overloads pack the
 * request into an XML string with PackUtil, build a mailer header with MailerBuilder, send UTF-8
 * bytes through a connector, then decode and trim the reply and unpack it into a CompositeData.
 * The byte overloads skip packing and unpacking and pass raw bytes through. Without an esbName,
 * doComm picks the connector from Config.isUseMasterKey; with one, HttpClient2MultESB targets that
 * ESB. Config is loaded by init or reInit, which share the static intFlag, and printAtom renders
 * data trees as indented text for the logs.
 */
package com.renribex.esb.client;

import com.dc.eai.data.Array;
import com.dc.eai.data.AtomData;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.util.StringUtils;
import com.renribex.esb.client.config.Config;
import com.renribex.esb.client.connector.HTTPClientConnector;
import com.renribex.esb.client.connector.HTTPClientConnectorNew;
import com.renribex.esb.client.connector.HttpClient2MultESB;
import com.renribex.esb.client.converter.MailerBuilder;
import com.renribex.esb.client.converter.PackUtil;
import com.renribex.esb.client.exception.TimeoutException;

import java.util.Iterator;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Title: 服务交易Client程序 </p>
 *
 * <p>Description: 服务交易Client程序，负责服务交易的组包、交易、解包等步骤；然后返回</p>
 *
 */
public class ESBClient {
	/**
	 * Shared by all static methods: info level prints the rendered data trees, debug level prints
	 * the raw XML.
	 */
	private static Log log = LogFactory.getLog(ESBClient.class);
	//标志变量，判断ESB的参数信息是否已经加载
	private static boolean intFlag = false;

	/**
	 * Holds no instance state; every operation is static.
	 */
	public ESBClient() {
	}
	/**
	 * 服务交易。将参数组包成mail，发送到渠道ESB，然后返回ESB返回的数据
	 *
	 * @param request
	 *            请求交易数据
	 *
	 * @return response
	 * @exception TimeoutException
	 *                交易失败时抛出
	 *
	 */
	public static CompositeData request(CompositeData request) throws TimeoutException {
		CompositeData response = null;
		byte[] rspBytes = null;  
		byte[] reqBytes = null;
		// Any failure in packing, encoding, transport or unpacking is logged and rethrown as
		// TimeoutException with the original as cause, so callers handle one exception type.
		try {
			if (log.isInfoEnabled()) {
				// A null buffer makes printAtom return the whole rendering as a String.
				log.info(printAtom("请求的数据",request, null, null));
			}
			String reqStr = PackUtil.packXmlStr(request);
			if (log.isDebugEnabled()) {
				log.debug("请求的XML数据为：");
				log.debug(reqStr);
			}
			// The mailer header is derived from the CompositeData itself, before it is turned into
			// bytes.
			String mailer = MailerBuilder.builder(request);

			// Request and reply are both encoded as UTF-8, so the ESB side must use the same
			// charset.
			reqBytes = reqStr.getBytes("UTF-8");
			// Clearing each local once it has been used leaves only one copy of the message
			// reachable while the call waits on the network.
			reqStr = null;
			
			rspBytes = doComm(mailer, reqBytes);
			reqBytes = null;
			mailer = null;
			// trim drops leading and trailing whitespace, such as a trailing newline, before the
			// XML is parsed.
			String rspStr = new String(rspBytes, "UTF-8").trim();
			rspBytes = null;
			if (log.isDebugEnabled()) {
				log.debug("响应的XML数据为：");
				log.debug(rspStr);
			}
			response = PackUtil.unpackXmlStr(rspStr);
			rspStr = null;
			if (log.isInfoEnabled()) {
				log.info(printAtom("响应的数据", response, null, null));
			}
		} catch (Exception e) {
			log.error(e.getMessage(),e);
			throw new TimeoutException(e.getMessage(),e);
		}
		return response;
	}
	/**
	 * 服务交易。将报文发送到渠道ESB，然后返回ESB返回的数据
	 *
	 * @param request
	 *            请求报文
	 *
	 * @return response
	 * @exception TimeoutException
	 *                交易失败时抛出
	 *
	 */
	public static byte[] request(byte[] request) throws TimeoutException {
		byte[] rspByte = null;
		try {
			if (log.isInfoEnabled()) {
				log.info("请求的XML数据为：");
				// A null request makes this String constructor throw NullPointerException, which
				// the catch wraps as TimeoutException.
				log.info(new String(request, "UTF-8"));
			}
			String mailer = MailerBuilder.builder(request);
			// The reply bytes are returned exactly as received, with no trimming or decoding.
			rspByte = doComm(mailer, request);
			if (log.isInfoEnabled()) {
				log.info("响应的XML数据为：");
				log.info(new String(rspByte, "UTF-8"));
			}
		} catch (Exception e) {
			log.error(e.getMessage(),e);
			throw new TimeoutException(e.getMessage(),e);
		}
		return rspByte;
	}
	/**
	 * 指定ESB服务交易。将参数组包成mail，发送到渠道ESB，然后返回ESB返回的数据
	 *
	 * @param request
	 *            请求交易数据
	 * @param esbName
	 *            ESB名称
	 *
	 * @return response
	 * @exception TimeoutException
	 *                交易失败时抛出
	 *
	 */
	public static CompositeData request(CompositeData request, String esbName) throws TimeoutException {
		CompositeData response = null;
		byte[] rspBytes = null;  
		byte[] reqBytes = null;
		try {
			if (log.isInfoEnabled()) {
				log.info(printAtom("发送到[" + esbName + "]的ESB，请求的数据", request, null, null));
			}
			String reqStr = PackUtil.packXmlStr(request);
			if (log.isDebugEnabled()) {
				log.debug("请求的XML数据为：");
				log.debug(reqStr);
			}
			String mailer = MailerBuilder.builder(request);

			reqBytes = reqStr.getBytes("UTF-8");
			reqStr = null;
			
			// A new HttpClient2MultESB is created per call for the named ESB;
			// Config.isUseMasterKey is not consulted on this path.
			rspBytes = new HttpClient2MultESB(esbName).doComm(mailer, reqBytes);
			reqBytes = null;
			mailer = null;
			String rspStr = new String(rspBytes, "UTF-8").trim();
			rspBytes = null;
			if (log.isDebugEnabled()) {
				log.debug("响应的XML数据为：");
				log.debug(rspStr);
			}
			response = PackUtil.unpackXmlStr(rspStr);
			rspStr = null;
			if (log.isInfoEnabled()) {
				log.info(printAtom("响应的数据", response, null, null));
			}
		} catch (Exception e) {
			log.error(e.getMessage(),e);
			throw new TimeoutException(e.getMessage(),e);
		}
		return response;
	}
	/**
	 * 指定ESB服务交易。将报文发送到渠道ESB，然后返回ESB返回的数据
	 *
	 * @param request
	 *            请求报文
	 * @param esbName
	 *            ESB名称
	 *
	 * @return response
	 * @exception TimeoutException
	 *                交易失败时抛出
	 *
	 */
	public static byte[] request(byte[] request, String esbName) throws TimeoutException {
		byte[] rspByte = null;
		try {
			if (log.isInfoEnabled()) {
				log.info("发送到[" + esbName + "]的ESB，请求的XML数据为：" + new String(request, "UTF-8"));
			}
			String mailer = MailerBuilder.builder(request);
			// Same per-call connector for the named ESB as in the CompositeData overload.
			rspByte = new HttpClient2MultESB(esbName).doComm(mailer, request);
			if (log.isInfoEnabled()) {
				log.info("响应的XML数据为：");
				log.info(new String(rspByte, "UTF-8"));
			}
		} catch (Exception e) {
			log.error(e.getMessage(),e);
			throw new TimeoutException(e.getMessage(),e);
		}
		return rspByte;
	}
	/**
	 * 服务交易的通讯层
	 * @param mailer 邮件头
	 * @param request 请求报文
	 * @return 响应报文
	 * @throws Exception
	 */
	private static byte[] doComm(String mailer, byte[] request) throws Exception{
		// The flag is read on every call and a fresh connector is created each time, so a reInit
		// takes effect from the next request.
		if(Config.isUseMasterKey()){
			return new HTTPClientConnectorNew().doComm(mailer, request);
		}else{
			return new HTTPClientConnector().doComm(mailer, request);
		}
	}
	/**
	 * 初始化esb参数
	 * @param prop Properties
	 */
	public static void init(Properties prop) {
		// Only the first call loads; later calls return at once even when prop differs, and reInit
		// is the way to replace settings.
		if (intFlag) {
			return;
		}
		try {
			Config.load(prop);
		} catch (Exception e) {
			log.error("ESB系统参数初始化失败，请检查配置！",e);
		}
		// The flag is set even when Config.load failed, so init never retries; only reInit loads
		// again.
		intFlag = true;
	}
	/**
	 * 重新加载参数信息
	 * @param prop Properties
	 * 
	 */
	public static void reInit(Properties prop){
		// Reloads unconditionally, whatever intFlag says.
		try {
			Config.load(prop);
		} catch (Exception e) {
			log.error("重新加载ESB系统参数失败，请检查配置！",e);
		}
		intFlag = true;
	}
	/**
	 * 获取包结构的字符串
	 * @param name String
	 * @param data AtomData
	 * @param sb StringBuffer
	 * @param currPrefix String
	 * @return String
	 */
	public static String printAtom(String name, AtomData data,
							StringBuffer sb, String currPrefix) {
		StringBuffer toString = null;
		// With a caller buffer, output is appended to it and the method returns null; with none, a
		// new buffer is filled and returned as text. Recursive calls pass the shared buffer, so
		// only the top-level call returns a String.
		if(sb!=null){
			toString = sb;
		}else{
			toString = new StringBuffer();
		}
		String prefix = currPrefix==null?"":currPrefix;
		String preName = name==null?"":name;

		// Each nesting level adds one tab to the indentation.
		String subPrefix=prefix + '\t';//下一层的缩进

		if (data instanceof Field) {
			Field fld=(Field)data;
			FieldAttr fa=fld.getAttr();
			// A field prints as prefix, name, then (type name,length,scale)=value on one line.
			toString.append(prefix).append(preName).append("(")
				.append(fa.getType().getName())
				.append(",").append(fa.getLength())
				.append(",").append(fa.getScale())
				.append(")=");
			// Image fields hold bytes, so StringUtils.bytesToString renders them instead of
			// getValue.
			if (fld.getAttr().getType()==FieldType.FIELD_IMAGE) {
				toString.append(StringUtils.bytesToString(fld.imageValue()))
					.append("\n");
			} else {
				toString.append(fld.getValue()).append("\n");
			}
		} else if (data instanceof CompositeData) {
			CompositeData struct=(CompositeData)data;
			toString.append(prefix).append(preName).append("=")
				.append("CompositeData\n").append(prefix).append("{\n");
			// The iterator yields member names as Strings; each member is looked up by name and
			// printed one level deeper.
			Iterator it=struct.iterator();
			while(it.hasNext()){
				String subName=(String)it.next();
				AtomData subData=struct.getObject(subName);
				printAtom(subName, subData,toString, subPrefix);
			}
			toString.append(prefix).append("}\n");
		} else if (data instanceof Array) {
			Array array=(Array)data;
			toString.append(prefix).append(preName).append("=")
				.append("ARRAY\n")
				.append(prefix).append("{\n");
			// Elements are named after the array with an index, so element 2 of an array named
			// LIST prints as LIST[2].
			for (int i=0; i<array.size(); i++){
				String subName=new StringBuffer(preName).append("[")
					.append(i).append("]").toString();
				AtomData subdata=array.getObject(i);
				printAtom(subName, subdata,toString, subPrefix);
			}
			toString.append(prefix).append("}\n");
		}
		// Data that is none of the three types, including null, adds nothing, so the result is
		// then empty.
		if(sb==null){
			return toString.toString();
		}
		return null;
	}
	/**
	 * Runs a round trip on a sample reply: unpack the XML bytes into a CompositeData, print it,
	 * then pack it back and print the XML.
	 */
	public static void main(String[] args) {
		// Points the client at its configuration file through a system property.
		System.setProperty("paesb.client.config", "D:\\workbench\\API2.6.5\\src\\esb-client.properties");
		String response = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<service version=\"2.0\">\n<SYS_HEAD>\n<MODULE_ID attr=\"s,30\">1</MODULE_ID>\n<TRAN_TIMESTAMP attr=\"s,9\">103935</TRAN_TIMESTAMP>\n<SERVICE_SCENE attr=\"s,2\">01</SERVICE_SCENE>\n<WS_ID attr=\"s,30\">NDSS</WS_ID>\n<CONSUMER_ID attr=\"s,6\">537664</CONSUMER_ID>\n<TRAN_DATE attr=\"s,8\">20150527</TRAN_DATE>\n<CONSUMER_SEQ_NO attr=\"s,52\">5376641505270004791300</CONSUMER_SEQ_NO>\n<SERVICE_CODE attr=\"s,30\">18001000001</SERVICE_CODE>\n</SYS_HEAD>\n<APP_HEAD>\n<REVERSAL_DATE attr=\"s,8\">20150411</REVERSAL_DATE>\n<REVERSAL_SEQ_NO attr=\"s,8\">5376641505270004791301</REVERSAL_SEQ_NO>\n<USER_LEVEL attr=\"s,2\">00</USER_LEVEL>\n<BIZ_SEQ_NO attr=\"s,52\">5376641505270004791949</BIZ_SEQ_NO>\n<REVERSAL_BIZ_SEQ_NO attr=\"s,9\">5376641505270004791949</REVERSAL_BIZ_SEQ_NO>\n<USER_ID attr=\"s,30\">VIRTU</USER_ID>\n<BRANCH_ID attr=\"s,9\">9998</BRANCH_ID>\n</APP_HEAD>\n<LOCAL_HEAD>\n</LOCAL_HEAD>\n<BODY>\n<IN_COUNTER_BRANCH_NAME attr=\"s,150\">ebe2</IN_COUNTER_BRANCH_NAME>\n<IN_ACCT_NAME attr=\"s,150\">464644e2b1</IN_ACCT_NAME>\n<CA_TT_FLAG attr=\"s,2\">N</CA_TT_FLAG>\n<FRONT_END_CODE attr=\"s,10\">537665</FRONT_END_CODE>\n<CCY attr=\"s,3\">RMB</CCY>\n<ADD_MSG attr=\"s,300\">1381b57</ADD_MSG>\n<PAYER_NAME attr=\"s,150\">157e</PAYER_NAME>\n<SUB_BRANCH_ID attr=\"s,4\">9998</SUB_BRANCH_ID>\n<PAYER_SUB_BRANCH_ID attr=\"s,20\">9998</PAYER_SUB_BRANCH_ID>\n<TRAN_AMT attr=\"d,20,0\">2842</TRAN_AMT>\n<OPERATION_TYPE attr=\"s,10\">MPNDS</OPERATION_TYPE>\n<REMARK attr=\"s,4\">855d</REMARK>\n<IN_ACCT_USAGE attr=\"s,20\">1111M8PAK</IN_ACCT_USAGE>\n<PAYER_ACCT_NO attr=\"s,50\">99422070100000</PAYER_ACCT_NO>\n<IN_ACCT_NO attr=\"s,50\">403102141</IN_ACCT_NO>\n</BODY>\n</service>";
		System.out.println("拆包XML："+response);
		// getBytes here uses the platform default charset, not the UTF-8 used by request.
		byte[] request = response.getBytes();
		// Uses PackUtil's byte-level unpack and pack, not the string variants that request uses.
		CompositeData cd1 = PackUtil.unpack(request);
		
		System.out.println("拆包CD："+cd1);
		
		byte[] response1 = PackUtil.pack(cd1);
		
		System.out.println("组包XML："+new String(response1));
	
	}

}
