package com.renribex.esb.pack.standardxml;

import com.dc.eai.conv.InputPacket;
import com.dc.eai.conv.OutputPacket;
import com.dc.eai.conv.XmlStrPackageConverter;
import com.dc.eai.data.CompositeData;

import java.util.Arrays;

/**
 * ESB 标准 XML 报文的组包、拆包入口（ESBServer 与 ESB 客户端共用）
 */
public class PackUtil {

	/**
	 * One converter is shared by all calls. StandardConverter builds a new writer or parser per
	 * call, so no parse state is shared.
	 */
	private static XmlStrPackageConverter converter = new StandardConverter();

	/** CompositeData 组包为 XML 字节 */
	public static byte[] pack(CompositeData data) {
		OutputPacket packet = new OutputPacket();
		converter.pack(packet, data, null);
		// Copies only up to offset, the bytes actually written, not the whole buffer.
		return Arrays.copyOf(packet.getBuff(), packet.getOffset());
	}

	/** XML 字节拆包为 CompositeData */
	public static CompositeData unpack(byte[] xml) {
		CompositeData data = new CompositeData();
		// The result is always a fresh CompositeData filled by the parser.
		converter.unpack(new InputPacket(xml), data, null);
		return data;
	}

	/** CompositeData 组包为 XML 字符串 */
	public static String packXmlStr(CompositeData data) {
		return converter.packXmlStr(data);
	}

	/** XML 字符串拆包为 CompositeData */
	public static CompositeData unpackXmlStr(String xmlStr) {
		CompositeData data = new CompositeData();
		converter.unpackXmlStr(xmlStr, data);
		return data;
	}
}
