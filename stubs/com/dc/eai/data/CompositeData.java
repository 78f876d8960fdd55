// 替身：代替神州数码 EAI 库的 com.dc.eai.data.CompositeData（按名字有序的结构，名字可用"A.B"指向嵌套结构）
package com.dc.eai.data;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class CompositeData implements AtomData {
	private final Map<String, AtomData> items = new LinkedHashMap<String, AtomData>();

	/** 按名字的顺序遍历 */
	public Iterator iterator() {
		return items.keySet().iterator();
	}

	public AtomData getObject(String name) {
		return items.get(name);
	}

	public CompositeData getStruct(String name) {
		return (CompositeData) items.get(name);
	}

	public void removeObject(String name) {
		items.remove(name);
	}

	public void addField(String name, Field field) {
		put(name, field);
	}

	public void addStruct(String name, CompositeData struct) {
		put(name, struct);
	}

	public void addArray(String name, Array array) {
		put(name, array);
	}

	/** "SYS_HEAD.RET" 放入结构 SYS_HEAD 的 RET，没有的结构随路径建立 */
	private void put(String path, AtomData data) {
		int dot = path.indexOf('.');
		if (dot < 0) {
			items.put(path, data);
			return;
		}
		String head = path.substring(0, dot);
		CompositeData sub = getStruct(head);
		if (sub == null) {
			sub = new CompositeData();
			items.put(head, sub);
		}
		sub.put(path.substring(dot + 1), data);
	}

	public String toString() {
		return items.toString();
	}
}
