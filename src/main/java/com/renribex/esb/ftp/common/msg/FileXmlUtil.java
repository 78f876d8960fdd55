/*
 * Builds an XML string whose root holds retCode, then successFiles and failFiles. Each list
 * element has a num attribute equal to its list size and one file element per name, in list order.
 */
package com.renribex.esb.ftp.common.msg;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 目录传输结果报文：返回码、成功文件列表、失败文件列表。
 */
public class FileXmlUtil {

	public static String createRetXml(List<String> successFileList, List<String> failFileList, String retCode) {
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("root");
		// A null code becomes an empty element rather than the text null.
		root.addElement("retCode").setText(retCode == null ? "" : retCode);
		Element succ = root.addElement("successFiles");
		succ.addAttribute("num", String.valueOf(successFileList.size()));
		for (String f : successFileList) {
			succ.addElement("file").setText(f);
		}
		Element fail = root.addElement("failFiles");
		fail.addAttribute("num", String.valueOf(failFileList.size()));
		for (String f : failFileList) {
			fail.addElement("file").setText(f);
		}
		return doc.asXML();
	}
}
