package com.renribex.esc.ftp.client.file;

/**
 * <pre>
 * esc：文件
 * 
 * </pre>
 */
public class EscFileBean {
	
	private byte[] buf;//文件bytes
	/**
	 * Nothing ties compressFlag, compressed, compressedLen and compressedBuf together; each setter
	 * stores its value alone, so callers keep them consistent.
	 */
	private String compressFlag;
	private boolean compressed;
	private int compressedLen;
	private byte[] compressedBuf;
	
	/**
	 * @return the buf
	 */
	public byte[] getBuf() {
		return buf;
	}
	/**
	 * @param buf the buf to set
	 */
	public void setBuf(byte[] buf) {
		// Keeps the caller's array itself, not a copy, so later writes to it show through getBuf.
		this.buf = buf;
	}
	/**
	 * @return the compressFlag
	 */
	public String getCompressFlag() {
		return compressFlag;
	}
	/**
	 * @param compressFlag the compressFlag to set
	 */
	public void setCompressFlag(String compressFlag) {
		this.compressFlag = compressFlag;
	}
	/**
	 * @return the compressed
	 */
	public boolean isCompressed() {
		return compressed;
	}
	/**
	 * @param compressed the compressed to set
	 */
	public void setCompressed(boolean compressed) {
		this.compressed = compressed;
	}
	/**
	 * @return the compressedLen
	 */
	public int getCompressedLen() {
		return compressedLen;
	}
	/**
	 * @param compressedLen the compressedLen to set
	 */
	public void setCompressedLen(int compressedLen) {
		this.compressedLen = compressedLen;
	}
	/**
	 * @return the compressedBuf
	 */
	public byte[] getCompressedBuf() {
		return compressedBuf;
	}
	/**
	 * @param compressedBuf the compressedBuf to set
	 */
	public void setCompressedBuf(byte[] compressedBuf) {
		// Same as setBuf: the array is shared with the caller.
		this.compressedBuf = compressedBuf;
	}

	
	

}
