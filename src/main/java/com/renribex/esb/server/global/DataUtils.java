/*
 * Builds standard ESB reply messages that carry a return code, message and status in SYS_HEAD.
 */
package com.renribex.esb.server.global;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;

/**
 * ESB返回报文工具
 */
public class DataUtils {

	/**
	 * 返回报文：SYS_HEAD中RET_STATUS和RET数组(RET_CODE、RET_MSG)
	 * @param code 返回码
	 * @param msg 返回信息
	 * @param status 交易状态
	 */
	public static CompositeData getRetData(String code, String msg, String status) {
		CompositeData ret = new CompositeData();
		ret.addField("RET_CODE", getField(code, 10));
		ret.addField("RET_MSG", getField(msg, 512));
		Array array = new Array();
		array.addStruct(ret);
		CompositeData data = new CompositeData();
		// The dotted path puts the one-element RET array under SYS_HEAD, and the next line adds
		// RET_STATUS to that same SYS_HEAD struct.
		data.addArray("SYS_HEAD.RET", array);
		data.getStruct("SYS_HEAD").addField("RET_STATUS", getField(status, 10));
		return data;
	}

	private static Field getField(String value, int length) {
		// Fixed-length string attribute: code and status use length 10, the message 512.
		Field field = new Field(new FieldAttr(FieldType.FIELD_STRING, length, 0));
		field.setValue(value);
		return field;
	}
}
