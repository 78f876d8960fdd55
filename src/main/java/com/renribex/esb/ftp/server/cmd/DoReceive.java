/*
 * Writes the upload data carried by the bean to the file, sets success code 000000 and returns the
 * same bean as the reply.
 */
package com.renribex.esb.ftp.server.cmd;

import com.renribex.esb.ftp.server.error.FtpException;
import com.renribex.esb.ftp.server.file.EsbFile;
import com.renribex.esb.ftp.server.msg.FileMsgBean;

public class DoReceive implements IFileCmd {

	/** 
	 * <p>Title:接收命令</p>
	 * <p>Description:上传文件</p>
	 */
	@Override
	public Object doCommand(FileMsgBean bean, EsbFile file) throws FtpException {
		file.write(bean);
		bean.setFileMsgFlag("000000");

		return bean;
	}
}
