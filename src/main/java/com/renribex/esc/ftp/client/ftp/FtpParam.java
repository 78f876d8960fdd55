/*
 * Plain holder for a timeout, a delete flag and a row count, with getters, setters and a toString
 * that prints all three values.
 */
package com.renribex.esc.ftp.client.ftp;

public class FtpParam 
{
	private long timeout ;
	private boolean deleFlag ;
	private int Rows ;


	public long getTimeout() {
		return timeout;
	}
	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}
	public boolean isDeleFlag() {
		return deleFlag;
	}
	public void setDeleFlag(boolean deleFlag) {
		this.deleFlag = deleFlag;
	}
	public int getRows() {
		return Rows;
	}
	public void setRows(int rows) {
		Rows = rows;
	}

	@Override
	public String toString() {
		return "FtpParam{" +
				"timeout=" + timeout +
				", deleFlag=" + deleFlag +
				", Rows=" + Rows +
				'}';
	}
}
