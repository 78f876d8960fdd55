package com.renribex.esc.ftp.comm.constant;

/**
 * 分包初始大小 
 *
 */
public class ChunkInitSizeConst {
	
	/**下载文件分包初始大小*/
	public static final int DownloadDataChunkSize= 524388;

	
	/**上传文件分包初始大小*/
	public static final int UploadDataChunkSize = 524388;

	/**不限定业务的文件分包初始大小*/
	public static final int FileDataChunkSize=524388;
	
	
}
