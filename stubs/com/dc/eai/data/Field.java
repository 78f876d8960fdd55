// 替身：代替神州数码 EAI 库的 com.dc.eai.data.Field（带属性的字段值）
package com.dc.eai.data;

import java.util.Base64;

public class Field implements AtomData {
	private final FieldAttr attr;
	private Object value;

	public Field(FieldAttr attr) {
		this.attr = attr;
	}

	public FieldAttr getAttr() {
		return attr;
	}

	public FieldType getFieldType() {
		return attr.getType();
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	public byte[] imageValue() {
		return (byte[]) value;
	}

	/** 字段值的字符串形式，二进制值为 BASE64 */
	public String strValue() {
		if (value instanceof byte[]) {
			return Base64.getEncoder().encodeToString((byte[]) value);
		}
		return value == null ? null : value.toString();
	}

	public String toString() {
		return strValue();
	}
}
