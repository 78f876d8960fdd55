// ESBClient 对运行中的 ESB web 应用发请求（见 README "ESB web application"）：
// 配置文件由 -R-Dpaesb.client.config=001_com/esb-client.properties 指定，服务码由 -R-Dcode=... 指定
import com.renribex.esb.client.ESBClient;
import com.renribex.esb.client.converter.PackUtil;
var code = System.getProperty("code", "99999999999");
var xml = "<service><SYS_HEAD><SERVICE_CODE attr=\"s,30\">" + code + "</SERVICE_CODE><SERVICE_SCENE attr=\"s,2\">01</SERVICE_SCENE>" +
    "<CONSUMER_SEQ_NO attr=\"s,52\">1</CONSUMER_SEQ_NO></SYS_HEAD><BODY><MSG attr=\"s,30\">a&lt;b &amp; &quot;c&quot;</MSG></BODY></service>";
System.out.println(ESBClient.printAtom("request(CompositeData)", ESBClient.request(PackUtil.unpackXmlStr(xml)), null, null));
System.out.println(new String(ESBClient.request(xml.getBytes("UTF-8")), "UTF-8"));
System.out.println(ESBClient.printAtom("request(CompositeData, esb2)", ESBClient.request(PackUtil.unpackXmlStr(xml), "esb2"), null, null));
System.out.println(new String(ESBClient.request(xml.getBytes("UTF-8"), "esb2"), "UTF-8"));
/exit
