/*
 * Rebuilds a CompositeData tree from XML by streaming StAX events. A stack holds the current
 * container: parse seeds it with the caller's object, push(name, boolean) attaches a new struct or
 * array to the top and pushes it, and each end tag pops it. createField adds leaf values to
 * whatever is on top. The outermost element only opens the seeded object, so its name is not kept;
 * because this state lives in the instance, each instance parses one document.
 */
package com.renribex.esb.pack.standardxml;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Stack;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class XmlStaxParse {
	private static Log log = LogFactory.getLog(XmlStaxParse.class);

	private static XMLInputFactory inputFactory = createInputFactory();

	private Stack stack = new Stack();

	private static boolean isCheck = true;

	private boolean isRoot = true;

	public XmlStaxParse() {
	}

	private static XMLInputFactory createInputFactory() {
		XMLInputFactory factory = XMLInputFactory.newInstance();
		// external entities are never resolved
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		return factory;
	}

	/**
	 * An element with attr="array" becomes an Array, any other attr value makes a field, and an
	 * element without attr becomes a struct, except the first. getElementText reads a field to its
	 * end tag and leaves the cursor there, so next() steps past it and no pop runs for a field
	 * that was never pushed.
	 */
	public void parse(byte[] xml, CompositeData data) {
		stack.push(data);
		XMLStreamReader reader = null;
		try {
			InputStream in = new ByteArrayInputStream(xml);
			reader = inputFactory.createXMLStreamReader(in);
			int i = 0;
			char type = 0;
			String name = null;
			String attr = null;
			String value = null;
			
			while (reader.hasNext()) {
				i++;
				if (reader.getEventType() == XMLStreamReader.START_ELEMENT) {
					name = reader.getLocalName();
					attr = reader.getAttributeValue(null, "attr");
					if (attr != null&&!"array".equals(attr)) {
						// every field is read as a string
						attr = "s,1";
						type = attr.charAt(0);
						value = reader.getElementText();
						
						createField(type, name, attr, value);
					}else if("array".equals(attr)) {
						push(name, false);
					}else if(isRoot) {
						isRoot = false;
					} else {
						push(name, true);
					}
				} else if (reader.getEventType() == XMLStreamReader.END_ELEMENT) {
					stack.pop();
				}
				reader.next();
			}
		} catch (XMLStreamException e) {

			throw new IllegalArgumentException("报文解析出错:" + e.getMessage(), e);
		} 

	}
	
	/**
	 * Splits on commas: "s,1" gives 1 and 0, "d,12,2" gives 12 and 2; any other part count falls
	 * back to 10 and 0. Non-numeric parts throw NumberFormatException.
	 */
	public FieldAttr createFieldAttr(FieldType type,String attrstr){
		FieldAttr attr = null;
		String[] arr = attrstr.split(",");
		switch(arr.length) {
			case 2:
				attr = new FieldAttr(type,Integer.parseInt(arr[1]),0);
				break;
			case 3:
				attr = new FieldAttr(type,Integer.parseInt(arr[1]),Integer.parseInt(arr[2]));
				break;
			default :
				attr = new FieldAttr(type,10,0);
				break;
		}
		return attr;
	}

	/**
	 * Converts value by type letter, using the same letters StandardCdToXml.getFieldType maps. An
	 * unknown letter is logged and kept as an unconverted string. The field is then added to the
	 * container on top of the stack.
	 */
	public Field createField(char type,String name,String attr,String value) {
		FieldAttr fieldAttr = null;
		Field field = null;
		switch (type) {
		case 's':
			fieldAttr = createFieldAttr(FieldType.FIELD_STRING,attr);
			field = new Field(fieldAttr);
			if (isCheck) {
				field.setValue(checkXmlStr(value));
			} else {
				field.setValue(value);
			}
			break;
		case 'i': 
			fieldAttr = createFieldAttr(FieldType.FIELD_INT,attr);
			field = new Field(fieldAttr);
			field.setValue(Integer.parseInt(value));
			break;
		case 'd': 
			fieldAttr = createFieldAttr(FieldType.FIELD_DOUBLE,attr);
			field = new Field(fieldAttr);
			field.setValue(Double.parseDouble(value));
			break;
		case 'f': 
			fieldAttr = createFieldAttr(FieldType.FIELD_FLOAT,attr);
			field = new Field(fieldAttr);
			field.setValue(Float.parseFloat(value));
			break;
		case 'l': 
			fieldAttr = createFieldAttr(FieldType.FIELD_LONG,attr);
			field = new Field(fieldAttr);
			field.setValue(Long.parseLong(value));
			break;
		case 'B': 
			fieldAttr = createFieldAttr(FieldType.FIELD_IMAGE,attr);
			field = new Field(fieldAttr);
			byte[] bytes = StandardCdToXml.decodeBase64(value);
			field.setValue(bytes);
			break;
		case 'b': 
			fieldAttr = createFieldAttr(FieldType.FIELD_BYTE,attr);
			field = new Field(fieldAttr);
			field.setValue(new Byte(value));
			break;
		case 'o': 
			fieldAttr = createFieldAttr(FieldType.FIELD_SHORT,attr);
			field = new Field(fieldAttr);
			field.setValue(Short.parseShort(value));
			break;
		case 'I': 
			fieldAttr = createFieldAttr(FieldType.FIELD_INT24,attr);
			field = new Field(fieldAttr);
			field.setValue(Integer.parseInt(value));
			break;
		default:
			log.error("属性不合法：" + name + "," + attr + ","
					+ value);
			fieldAttr = createFieldAttr(FieldType.FIELD_STRING,attr);
			field = new Field(fieldAttr);
			field.setValue(value);
			break;
		}
		push(name,field);
		return field;
	}
	
	/**
	 * A struct on top stores the field under name; an array ignores the name and appends it.
	 */
	public void push(String name,Field field){
		Object peek_obj = stack.peek();
		if (peek_obj instanceof CompositeData) {
			((CompositeData) peek_obj).addField(name, field);
		} else {
			((Array) peek_obj).addField(field);
		}
	}

	public void push(String name, boolean isStruct) {
		Object peek_obj = stack.peek();
		Object push_obj = null;
		if (isStruct) {
			push_obj = new CompositeData();
		} else {
			push_obj = new Array();
		}

		if (peek_obj instanceof CompositeData) {
			if (isStruct) {
				((CompositeData) peek_obj).addStruct(name,
						(CompositeData) push_obj);
			} else {
				((CompositeData) peek_obj).addArray(name,
						(Array) push_obj);
			}
		} else {
			if (isStruct) {
				((Array) peek_obj).addStruct(
						(CompositeData) push_obj);
			} else {
				((Array) peek_obj).addArray((Array) push_obj);
			}
		}
		// Pushed after being attached, so the element's children go inside it until its end tag
		// pops it.
		stack.push(push_obj);
	}

	public static boolean isCheck() {
		return isCheck;
	}

	public static void setCheck(boolean isCheck) {
		XmlStaxParse.isCheck = isCheck;
	}

	/**
	 * Undoes the control-character markers of StandardCdToXml.checkXmlStr; strings without a
	 * backslash come back unchanged. The i+7<=len test keeps the reads up to i+6 in bounds.
	 */
	public static String checkXmlStr(String value) {
		if (value.indexOf('\\') < 0) {
			return value;
		}
		StringBuffer sb = new StringBuffer();
		char[] array = value.toCharArray();
		int len = array.length;
		for (int i = 0; i < len; i++) {
			char c = array[i];
			if (c == '\\' && i+7<=len) {
				if ((array[i + 1] == '\\') && (array[i + 2] == '0')
						&& (array[i + 3] == 'x') && (array[i + 6] == ';')) {
					String temp = String.valueOf(array[i + 4])
							+ String.valueOf(array[i + 5]);
					// For \\0x0b; at i, positions i+4 and i+5 hold "0b", giving character 11; i +=
					// 6 plus the loop increment skips all seven characters.
					char v = (char) Integer.parseInt(temp, 16);
					sb.append(v);
					i += 6;
					continue;
				}
				sb.append(c);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

}
