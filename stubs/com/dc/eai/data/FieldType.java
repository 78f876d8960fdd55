// 替身：代替神州数码 EAI 库的 com.dc.eai.data.FieldType（字段类型）
package com.dc.eai.data;

public enum FieldType {
	FIELD_STRING("string"), FIELD_INT("int"), FIELD_DOUBLE("double"), FIELD_LONG("long"),
	FIELD_IMAGE("image"), FIELD_BYTE("byte"), FIELD_SHORT("short"), FIELD_INT24("int24"),
	FIELD_FLOAT("float");

	private final String name;

	FieldType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
