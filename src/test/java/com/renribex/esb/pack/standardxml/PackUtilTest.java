package com.renribex.esb.pack.standardxml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.renribex.esb.client.converter.PackUtil;
import org.junit.jupiter.api.Test;

class PackUtilTest {

	static Field str(String v) {
		Field f = new Field(new FieldAttr(FieldType.FIELD_STRING, 30, 0));
		f.setValue(v);
		return f;
	}

	/** 嵌套结构、结构数组与需转义的值：组包再拆包得到同样的结构 */
	static CompositeData sample() {
		CompositeData cd = new CompositeData();
		cd.addStruct("SYS_HEAD", new CompositeData());
		cd.getStruct("SYS_HEAD").addField("SERVICE_CODE", str("11002000001"));
		CompositeData ret = new CompositeData();
		ret.addField("RET_CODE", str("000000"));
		ret.addField("RET_MSG", str("a<b & \"c\"\u0001end"));
		Array arr = new Array();
		arr.addStruct(ret);
		cd.addArray("SYS_HEAD.RET", arr);
		CompositeData body = new CompositeData();
		body.addStruct("INNER", new CompositeData());
		body.getStruct("INNER").addField("X", str("1"));
		cd.addStruct("BODY", body);
		return cd;
	}

	@Test
	void roundTripKeepsStructureAndEscapedValues() {
		CompositeData cd = sample();
		String xml = PackUtil.packXmlStr(cd);
		assertTrue(xml.contains("<RET_MSG attr=\"field\">a&lt;b &amp; &quot;c&quot;\\\\0x01;end</RET_MSG>"), xml);
		assertTrue(xml.contains("<RET attr=\"array\">\n<struct>"), xml);
		CompositeData back = PackUtil.unpack(PackUtil.pack(cd));
		assertEquals(cd.toString(), back.toString());
		assertEquals("a<b & \"c\"\u0001end", ((CompositeData) ((Array) back.getStruct("SYS_HEAD").getObject("RET")).getObject(0))
				.getObject("RET_MSG").toString());
		assertEquals(cd.toString(), PackUtil.unpackXmlStr(xml).toString());
	}

	@Test
	void controlCharactersAreWrittenAsHexAndRestored() {
		String raw = "x>'\u001f\t\u000b";
		String esc = StandardCdToXml.checkXmlStr(raw);
		assertEquals("x&gt;&apos;\\\\0x1f;\t\\\\0x0b;", esc);
		assertEquals("x>'\u001f\t\u000b", XmlStaxParse.checkXmlStr("x>'\\\\0x1f;\t\\\\0x0b;"));
		assertEquals("", StandardCdToXml.checkXmlStr(null));
	}
}
