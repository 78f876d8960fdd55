// 替身：代替神州数码 EAI 库的 com.dc.eai.data.Array（有序的字段、结构、数组列表）
package com.dc.eai.data;

import java.util.ArrayList;
import java.util.List;

public class Array implements AtomData {
	private final List<AtomData> items = new ArrayList<AtomData>();

	public int size() {
		return items.size();
	}

	public AtomData getObject(int index) {
		return items.get(index);
	}

	public void addField(Field field) {
		items.add(field);
	}

	public void addStruct(CompositeData struct) {
		items.add(struct);
	}

	public void addArray(Array array) {
		items.add(array);
	}

	public String toString() {
		return items.toString();
	}
}
