// 替身：代替神州数码 EAI 库的 com.dc.eai.conv.OutputPacket（组包结果：缓冲区与有效长度）
package com.dc.eai.conv;

public class OutputPacket {
	private byte[] buff = new byte[0];
	private int offset;

	public byte[] getBuff() {
		return buff;
	}

	public void setBuff(byte[] buff) {
		this.buff = buff;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}
}
