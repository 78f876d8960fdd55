package com.renribex.esc.ftp.comm.chunk;

/**
 * 分包头标志：lastChunk 表示本次传输的最后一个分包，end 表示会话结束
 */
public class ChunkConfig {

	private boolean lastChunk;

	private boolean end;

	public ChunkConfig() {
	}

	public ChunkConfig(boolean lastChunk, boolean end) {
		this.lastChunk = lastChunk;
		this.end = end;
	}

	public boolean isLastChunk() {
		return lastChunk;
	}

	public void setLastChunk(boolean lastChunk) {
		this.lastChunk = lastChunk;
	}

	public boolean isEnd() {
		return end;
	}

	public void setEnd(boolean end) {
		this.end = end;
	}
}
