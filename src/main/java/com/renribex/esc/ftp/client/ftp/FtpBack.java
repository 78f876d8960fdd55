/*
 * Callback contract receiving a string, boolean or byte result, or a failure.
 */
package com.renribex.esc.ftp.client.ftp;

public interface FtpBack
{
	public void StringResult(String result);
	
	public void BooleanResult(Boolean  result);
	
	public void ByteResult(byte[] fileByte);
	
	public void exceptionCaught(Throwable e);
	
}
