package com.renribex.esc.ftp.comm.dto;

import com.renribex.esc.ftp.comm.buffer.ByteArrayBuf;

/**
 * 业务 DTO 基类：错误码、错误信息、是否以客户端方式调用
 */
public abstract class BaseBusiDto extends BaseDto {

	private String errCode;

	private String errMsg;

	/**是否以客户端方式调用*/
	private boolean byClient;

	@Override
	protected void selfToBytes(ByteArrayBuf buf) {
		super.selfToBytes(buf);
		buf.writeShortString(errCode);
		buf.writeLongString(errMsg);
		buf.writeBoolean(byClient);
	}

	@Override
	protected void selfFromBytes(ByteArrayBuf buf) {
		super.selfFromBytes(buf);
		errCode = buf.readShortString();
		errMsg = buf.readLongString();
		byClient = buf.readBoolean();
	}

	@Override
	protected int objBytesLen() {
		return super.objBytesLen() + 100;
	}

	public String getErrCode() {
		return errCode;
	}

	public void setErrCode(String errCode) {
		this.errCode = errCode;
	}

	public String getErrMsg() {
		return errMsg;
	}

	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}

	public boolean isByClient() {
		return byClient;
	}

	public void setByClient(boolean byClient) {
		this.byClient = byClient;
	}
}
