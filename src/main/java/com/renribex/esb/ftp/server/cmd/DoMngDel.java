/*
 * Handles a delete request by removing the server file and its .tmp upload file through EsbFile,
 * then marking the message bean as successful and returning it.
 */
package com.renribex.esb.ftp.server.cmd;

import com.renribex.esb.ftp.server.error.FtpException;
import com.renribex.esb.ftp.server.file.EsbFile;
import com.renribex.esb.ftp.server.msg.FileMsgBean;

/**
 * <p>Title:删除命令</p>
 * <p>Description:删除文件服务器上的文件</p>
 */
public class DoMngDel implements IFileCmd {

	private static final String SUCC_MSG = "交易成功";

	@Override
	public Object doCommand(FileMsgBean bean, EsbFile file) throws FtpException {
		// Any FtpException from the delete propagates before the success flag and message are set.
		file.delete();
		bean.setFileMsgFlag("000000");
		bean.setFileRetMsg(SUCC_MSG);
		return bean;
	}
}
