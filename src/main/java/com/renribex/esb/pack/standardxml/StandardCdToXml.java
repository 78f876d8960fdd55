/*
 * Turns a CompositeData tree into UTF-8 XML bytes under a service root. convert starts the walk
 * and packObject sends each value to the pack method for its type, recursing through nested
 * values. Structs write one child element per entry name, arrays write attr="array" with children
 * named by kind, and fields write text with attr="field". The static isCheck switch, shared by
 * every instance, decides whether field text is escaped.
 */
package com.renribex.esb.pack.standardxml;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldType;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import java.util.Base64;

public class StandardCdToXml {
	private static Log log = LogFactory.getLog(StandardCdToXml.class);

	/**
	 * Static, so setCheck changes escaping for every instance at once.
	 */
	private static boolean isCheck = true;

	public StandardCdToXml() {

	}

	/**
	 * The bytes are UTF-8 to match the encoding named in the declaration; the 5 KB buffer grows as
	 * needed.
	 */
	public byte[] convert(CompositeData data) throws Exception {
		StringBuffer sb = new StringBuffer(5 * 1024);
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		packCompositeData(sb, "service", data);
		try {
			return sb.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new Exception("组包错误" + e.getMessage());
		}
	}

	private void packCompositeData(StringBuffer sb, String dataname,
			CompositeData data) {
		if ("service".equalsIgnoreCase(dataname)) {
			sb.append("<" + dataname + ">\n");
		} else {
			sb.append("<" + dataname + ">\n");
		}

		// Each entry name becomes the element name of its value, so entries are written in the
		// iterator's order.
		Iterator it = data.iterator();
		while (it.hasNext()) {
			String curr_name = (String) it.next();
			Object curr_field = data.getObject(curr_name);
			packObject(sb, curr_name, curr_field);
		}
		sb.append("</" + dataname + ">\n");
	}

	/**
	 * Array items carry no names, so each child is named after its kind (struct, array or field);
	 * items of any other type write nothing.
	 */
	private void packArrayData(StringBuffer sb, String dataname, Array data) {
		sb.append("<" + dataname + " attr=\"array\">\n");
		int size = data.size();
		for (int i = 0; i < size; i++) {
			Object item = data.getObject(i);
			if (item instanceof CompositeData) {
				packObject(sb, "struct", item);
			} else if (item instanceof Array) {
				packObject(sb, "array", item);
			} else if (item instanceof Field) {
				packObject(sb, "field", item);
			}
		}
		sb.append("</" + dataname + ">\n");
	}

	private void packFieldData(StringBuffer sb, String dataname, Field data) {
		getFieldType(data);
		String attr = "field";
		String value = null;
		data.getAttr().getLength();
		data.getAttr().getScale();

		// With escaping off, markup characters in the value are written raw into the element text.
		if (isCheck) {
			value = checkXmlStr(data.strValue());
		} else {
			value = data.strValue();
		}
		sb.append("<" + dataname + " attr=\"" + attr + "\">").append(value).append(
				"</" + dataname + ">\n");
	}

	private void packObject(StringBuffer sb, String name, Object obj) {
		if (obj instanceof Field) {
			packFieldData(sb, name, (Field) obj);
		} else if (obj instanceof Array) {
			packArrayData(sb, name, (Array) obj);
		} else if (obj instanceof CompositeData) {
			packCompositeData(sb, name, (CompositeData) obj);
		}
	}

	private char getFieldType(Field field) {
		if (field.getFieldType() == FieldType.FIELD_STRING) {
			return 's';
		} else if (field.getFieldType() == FieldType.FIELD_INT) {
			return 'i';
		} else if (field.getFieldType() == FieldType.FIELD_DOUBLE) {
			return 'd';
		} else if (field.getFieldType() == FieldType.FIELD_LONG) {
			return 'l';
		} else if (field.getFieldType() == FieldType.FIELD_IMAGE) {
			return 'B';
		} else if (field.getFieldType() == FieldType.FIELD_BYTE) {
			return 'b';
		} else if (field.getFieldType() == FieldType.FIELD_SHORT) {
			return 'o';
		} else if (field.getFieldType() == FieldType.FIELD_INT24) {
			return 'I';
		} else if (field.getFieldType() == FieldType.FIELD_FLOAT) {
			return 'f';
		}
		return 's';
	}

	/**
	 * Writes '#' for each digit left of the units digit, then "0" or "0." plus scale zeros: len 5,
	 * scale 2 gives "##0.00"; len 3, scale 0 gives "##0"; a len below scale is raised to scale+1,
	 * so no '#' is written.
	 */
	private String getDecimalFormat(int len, int scale) {
		StringBuffer sb = new StringBuffer();
		if (len < scale) {
			len = scale + 1;
		}

		for (int i = 0; i < (len - scale - 1); i++) {
			sb.append("#");
		}
		if (scale == 0) {
			sb.append("0");
		} else {
			sb.append("0.");
			for (int i = 0; i < scale; i++) {
				sb.append("0");
			}
		}

		return sb.toString();
	}

	/**
	 * Null gives "". From 32 up, the five markup characters become entities and the rest are
	 * copied. Tab, line feed and carriage return are copied as is. Other controls become a
	 * seven-character marker, e.g. 0x0B becomes \\0x0b; which XmlStaxParse.checkXmlStr turns back
	 * into the character.
	 */
	public static String checkXmlStr(String str) {

		if (str == null) {
			return "";
		}

		StringBuilder buff = new StringBuilder();
		char[] array = str.toCharArray();

		int len = array.length;
		for (int k = 0; k < len; k++) {
			char cc = array[k];
			int ss = cc;
			if (ss >= 32) {
				switch (cc) {
				case '>':
					buff.append("&gt;");
					break;
				case '<':
					buff.append("&lt;");
					break;
				case '&':
					buff.append("&amp;");
					break;
				case '"':
					buff.append("&quot;");
					break;
				case '\'':
					buff.append("&apos;");
					break;
				default:
					buff.append(cc);
					break;
				}
			} else if ((ss >= 0x00 && ss <= 0x08)
					|| (ss >= 0x0B && ss <= 0x0C)
					|| (ss >= 0x0E && ss < 0x20)) {
				// control characters are written as \\0xHH; with two hex digits
				buff.append("\\\\0x" + (ss < 0x10 ? "0" : "") + Integer.toHexString(ss) + ";");
			} else {
				buff.append(cc);
			}
		}
		return buff.toString();
	}

	/**
	 * BASE64编码
	 */
	public static String encodeBase64(byte[] byteArray) {
		return Base64.getEncoder().encodeToString(byteArray);
	}

	/**
	 * The MIME decoder skips line breaks and other characters outside the Base64 alphabet;
	 * malformed input is logged and gives a zero-length array instead of an exception.
	 */
	public static byte[] decodeBase64(String base64String) {

		byte[] byteArray = null;
		try {
			byteArray = Base64.getMimeDecoder().decode(base64String);
		} catch (IllegalArgumentException e) {
			log.error("base64String 解析错误:" + base64String, e);
			return "".getBytes();
		}

		return byteArray;
	}

	public static boolean isCheck() {
		return isCheck;
	}

	public static void setCheck(boolean isCheck) {
		StandardCdToXml.isCheck = isCheck;
	}

}
