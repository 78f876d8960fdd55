/*
 * Builds a log label from three SYS_HEAD fields joined by '|'; for example, "S001||C42" when the
 * service scene is absent.
 */
package com.renribex.esb.client.converter;

import com.dc.eai.data.AtomData;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;

/**
 * 邮件头：由报文SYS_HEAD的服务码、服务场景和请求方流水号组成，通讯时写入日志
 */
public class MailerBuilder {

	public static String builder(CompositeData request) {
		return getSysHeadValue(request, "SERVICE_CODE") + "|" + getSysHeadValue(request, "SERVICE_SCENE")
				+ "|" + getSysHeadValue(request, "CONSUMER_SEQ_NO");
	}

	public static String builder(byte[] request) {
		return builder(PackUtil.unpack(request));
	}

	/**
	 * 取SYS_HEAD中字段的值，没有时返回空串
	 */
	public static String getSysHeadValue(CompositeData data, String name) {
		// A missing SYS_HEAD, a missing field or an atom that is not a Field each give an empty
		// string.
		CompositeData head = data.getStruct("SYS_HEAD");
		AtomData field = head == null ? null : head.getObject(name);
		return field instanceof Field ? ((Field) field).strValue() : "";
	}
}
