package com.renribex.esb.ftp.server.cmd;

import com.renribex.esb.ftp.server.error.FtpException;
import com.renribex.esb.ftp.server.file.EsbFile;
import com.renribex.esb.ftp.server.msg.FileMsgBean;

/** 
 * <p>Title:文件命令</p>
 * <p>Description:对类型*.FileMsgBean中,表示的业务类型,执行相应的操作</p>
 *  
 */
public interface IFileCmd {

	/**
	 * 传入业务信息BEAN和对应的文件类,执行对文件的操作
	 * 
	 * @param bean
	 * @param file
	 * @return
	 * @throws FtpException
	 */
	public Object doCommand(FileMsgBean bean, EsbFile file) throws FtpException;
}
