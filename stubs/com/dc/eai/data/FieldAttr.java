// 替身：代替神州数码 EAI 库的 com.dc.eai.data.FieldAttr（字段属性：类型、长度、精度）
package com.dc.eai.data;

public class FieldAttr {
	private final FieldType type;
	private final int length;
	private final int scale;

	public FieldAttr(FieldType type, int length, int scale) {
		this.type = type;
		this.length = length;
		this.scale = scale;
	}

	public FieldType getType() {
		return type;
	}

	public int getLength() {
		return length;
	}

	public int getScale() {
		return scale;
	}
}
