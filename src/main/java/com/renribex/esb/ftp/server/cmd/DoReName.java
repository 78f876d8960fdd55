/*
 * Renames the file and answers in the same bean with success code 000000 and a fixed success
 * message.
 */
package com.renribex.esb.ftp.server.cmd;

import com.renribex.esb.ftp.server.error.FtpException;
import com.renribex.esb.ftp.server.file.EsbFile;
import com.renribex.esb.ftp.server.msg.FileMsgBean;

public class DoReName implements IFileCmd {

	private static final String SUCC_MSG = "交易成功";

	@Override
	public Object doCommand(FileMsgBean bean, EsbFile file) throws FtpException {
		file.renameFile();
		// Reached only if renameFile returns without throwing.
		bean.setFileMsgFlag("000000");
		bean.setFileRetMsg(SUCC_MSG);
		return bean;
	}

}
