/*
 * 代替：esc 数据节点（不在本代码树中）的目录方式文件下载（FileDownloadDir 报文）：
 * 与普通下载同样读出存储目录中的文件，以目录方式的应答报文回复。
 */
package com.renribex.esc.ftp.datanode;

import com.renribex.esc.ftp.comm.dto.FileDownloadAuthRspDto;
import com.renribex.esc.ftp.comm.dto.FileDownloadDataRspDto;
import com.renribex.esc.ftp.comm.dto.FileDownloadDirAuthRspDto;
import com.renribex.esc.ftp.comm.dto.FileDownloadDirDataRspDto;

/**
 * 处理 FileDownloadDirAuthReq 与 FileDownloadDirDataReq
 */
public class FileDownloadDirHandler extends FileDownloadHandler {

	@Override
	protected FileDownloadAuthRspDto newAuthRsp() {
		return new FileDownloadDirAuthRspDto();
	}

	@Override
	protected FileDownloadDataRspDto newDataRsp() {
		return new FileDownloadDirDataRspDto();
	}
}
