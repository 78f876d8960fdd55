// 替身：代替神州数码 EAI 库的 com.dc.eai.conv.InputPacket（待拆包的报文字节）
package com.dc.eai.conv;

public class InputPacket {
	private final byte[] buff;

	public InputPacket(byte[] buff) {
		this.buff = buff;
	}

	public byte[] getBuff() {
		return buff;
	}
}
