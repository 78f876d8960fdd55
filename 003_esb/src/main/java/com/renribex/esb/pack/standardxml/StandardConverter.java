package com.renribex.esb.pack.standardxml;

import com.dc.eai.config.IOConfig;
import com.dc.eai.conv.InputPacket;
import com.dc.eai.conv.OutputPacket;
import com.dc.eai.conv.PackageConverter;
import com.dc.eai.data.CompositeData;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StandardConverter implements PackageConverter{

	private static Log log = LogFactory.getLog(StandardCdToXml.class);
	
	public void pack(OutputPacket packet, CompositeData data, IOConfig iocfg) {
		StandardCdToXml toXml=new StandardCdToXml();
		try {
			byte[] xmlData = toXml.convert(data);
			packet.setBuff(xmlData);
			packet.setOffset(xmlData.length);
		} catch (Exception e) {
			log.error("组包出错:"+e,e);
			log.error("组包数据："+data);
		}
	}

	public void unpack(InputPacket packet, CompositeData data, IOConfig iocfg) {
		try {
			XmlStaxParse parse = new XmlStaxParse();
			parse.parse(packet.getBuff(), data);
		} catch (Exception e) {
			log.error("组包出错:"+e,e);
			log.error("组包数据："+data);
		}

	}

}
