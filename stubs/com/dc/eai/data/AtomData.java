// 替身：代替神州数码 EAI 库的 com.dc.eai.data.AtomData（报文数据单元：字段、结构、数组的共同类型）
package com.dc.eai.data;

public interface AtomData {
}
