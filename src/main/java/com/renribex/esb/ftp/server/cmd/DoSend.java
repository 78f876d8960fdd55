/*
 * Prepares the file for download by reading into the bean, then sets success code 000000 and
 * returns the bean as the reply.
 */
package com.renribex.esb.ftp.server.cmd;

import com.renribex.esb.ftp.server.error.FtpException;
import com.renribex.esb.ftp.server.file.EsbFile;
import com.renribex.esb.ftp.server.msg.FileMsgBean;

/**
 * <p>
 * Title:发送命令
 * </p>
 * <p>
 * Description:下载文件
 * </p>
 * 
 */
public class DoSend implements IFileCmd {

	@Override
	public Object doCommand(FileMsgBean bean, EsbFile file) throws FtpException {
		// 初始化文件,以便准备读取数据
		file.read(bean);
		// Set only after read returns without throwing.
		bean.setFileMsgFlag("000000");

		return bean;
	}

}
