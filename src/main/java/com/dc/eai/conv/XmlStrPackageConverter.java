package com.dc.eai.conv;

import com.dc.eai.data.CompositeData;

/**
 * @description Xml格式转换器接口
 * 
 */
public interface XmlStrPackageConverter extends PackageConverter{
	/**
	 * 将xml字符串解析为CompositeData
	 * @param xmlStr 报文字符串
	 * @param cd 业务数据
	 */
	public void unpackXmlStr(String xmlStr,CompositeData cd);

	/**
	 * 将数据对象组装为XML字符串
	 * @param cd 业务数据
	 * @return 报文字符串
	 */
	public String packXmlStr(CompositeData cd);
	
}
