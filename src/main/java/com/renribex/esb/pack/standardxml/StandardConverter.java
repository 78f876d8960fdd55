/*
 * Adapts the XML conversion to the package-converter interface. pack renders a CompositeData
 * through StandardCdToXml into an OutputPacket, and unpack fills a CompositeData from an
 * InputPacket's bytes through XmlStaxParse. The string methods wrap both with UTF-8 and a null
 * IOConfig, which neither method reads.
 */
package com.renribex.esb.pack.standardxml;

import com.dc.eai.config.IOConfig;
import com.dc.eai.conv.InputPacket;
import com.dc.eai.conv.OutputPacket;
import com.dc.eai.conv.PackageConverter;
import com.dc.eai.conv.XmlStrPackageConverter;
import com.dc.eai.data.CompositeData;

import java.nio.charset.StandardCharsets;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StandardConverter implements XmlStrPackageConverter{

	private static Log log = LogFactory.getLog(StandardCdToXml.class);
	
	public void pack(OutputPacket packet, CompositeData data, IOConfig iocfg) {
		StandardCdToXml toXml=new StandardCdToXml();
		try {
			byte[] xmlData = toXml.convert(data);
			packet.setBuff(xmlData);
			// The offset is set to the byte count, which packXmlStr then uses as the length to
			// decode.
			packet.setOffset(xmlData.length);
		} catch (Exception e) {
			log.error("组包出错:"+e,e);
			log.error("组包数据："+data);
			throw new IllegalStateException("组包出错:"+e, e);
		}
	}

	public void unpack(InputPacket packet, CompositeData data, IOConfig iocfg) {
		try {
			// A new parser per call, since each parser keeps stack and root state for one
			// document.
			XmlStaxParse parse = new XmlStaxParse();
			parse.parse(packet.getBuff(), data);
		} catch (Exception e) {
			log.error("组包出错:"+e,e);
			log.error("组包数据："+data);
			throw new IllegalArgumentException("拆包出错:"+e, e);
		}

	}

	public String packXmlStr(CompositeData cd) {
		OutputPacket packet = new OutputPacket();
		pack(packet, cd, null);
		return new String(packet.getBuff(), 0, packet.getOffset(), StandardCharsets.UTF_8);
	}

	public void unpackXmlStr(String xmlStr, CompositeData cd) {
		unpack(new InputPacket(xmlStr.getBytes(StandardCharsets.UTF_8)), cd, null);
	}

}
