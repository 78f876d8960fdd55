package com.renribex.esc.ftp.comm.chunk;

import com.renribex.esc.ftp.comm.dto.BaseDto;
import com.renribex.esc.ftp.comm.dto.ExceptionDto;
import com.renribex.esc.ftp.comm.dto.FileDownloadAuthReqDto;
import com.renribex.esc.ftp.comm.dto.FileDownloadAuthRspDto;
import com.renribex.esc.ftp.comm.dto.FileDownloadDataReqDto;
import com.renribex.esc.ftp.comm.dto.FileDownloadDataRspDto;
import com.renribex.esc.ftp.comm.dto.FileDownloadDirAuthReqDto;
import com.renribex.esc.ftp.comm.dto.FileDownloadDirAuthRspDto;
import com.renribex.esc.ftp.comm.dto.FileDownloadDirDataReqDto;
import com.renribex.esc.ftp.comm.dto.FileDownloadDirDataRspDto;
import com.renribex.esc.ftp.comm.dto.FileListAuthReqDto;
import com.renribex.esc.ftp.comm.dto.FileListAuthRspDto;
import com.renribex.esc.ftp.comm.dto.FileListReqDto;
import com.renribex.esc.ftp.comm.dto.FileListReqNumDto;
import com.renribex.esc.ftp.comm.dto.FileListRspDto;
import com.renribex.esc.ftp.comm.dto.FileListRspNumDto;
import com.renribex.esc.ftp.comm.dto.FileTransBynodeReqDto;
import com.renribex.esc.ftp.comm.dto.FileTransBynodeRspDto;
import com.renribex.esc.ftp.comm.dto.FileUploadAuthReqDto;
import com.renribex.esc.ftp.comm.dto.FileUploadAuthRspDto;
import com.renribex.esc.ftp.comm.dto.FileUploadDataReqDto;
import com.renribex.esc.ftp.comm.dto.FileUploadDataRspDto;
import com.renribex.esc.ftp.comm.dto.InitDto;
import com.renribex.esc.ftp.comm.dto.NodeListReqDto;
import com.renribex.esc.ftp.comm.dto.NodeListRspDto;

/**
 * 分包类型：每种 DTO 一个类型，类型码写在分包头中，读包时据此还原 DTO。
 * 新增 DTO 时在此加一行（类型码不可重复）。
 */
public enum ChunkType {

	/**异常应答（服务端以错误码回复）*/
	Exception(0, ExceptionDto.class),
	/**连接建立后服务端发送的初始化信息*/
	Init(1, InitDto.class),

	FileUploadAuthReq(10, FileUploadAuthReqDto.class),
	FileUploadAuthRsp(11, FileUploadAuthRspDto.class),
	FileUploadDataReq(12, FileUploadDataReqDto.class),
	FileUploadDataRsp(13, FileUploadDataRspDto.class),

	FileDownloadAuthReq(20, FileDownloadAuthReqDto.class),
	FileDownloadAuthRsp(21, FileDownloadAuthRspDto.class),
	FileDownloadDataReq(22, FileDownloadDataReqDto.class),
	FileDownloadDataRsp(23, FileDownloadDataRspDto.class),

	FileListAuthReq(30, FileListAuthReqDto.class),
	FileListAuthRsp(31, FileListAuthRspDto.class),
	FileListReq(32, FileListReqDto.class),
	FileListRsp(33, FileListRspDto.class),
	FileListReqNum(34, FileListReqNumDto.class),
	FileListRspNum(35, FileListRspNumDto.class),

	FileDownloadDirAuthReq(40, FileDownloadDirAuthReqDto.class),
	FileDownloadDirAuthRsp(41, FileDownloadDirAuthRspDto.class),
	FileDownloadDirDataReq(42, FileDownloadDirDataReqDto.class),
	FileDownloadDirDataRsp(43, FileDownloadDirDataRspDto.class),

	NodeListReq(50, NodeListReqDto.class),
	NodeListRsp(51, NodeListRspDto.class),

	TransFileBynodeReq(60, FileTransBynodeReqDto.class),
	TransFileBynodeRsp(61, FileTransBynodeRspDto.class);

	private final int code;
	private final Class<? extends BaseDto> dtoClass;

	ChunkType(int code, Class<? extends BaseDto> dtoClass) {
		this.code = code;
		this.dtoClass = dtoClass;
	}

	public int getCode() {
		return code;
	}

	/**
	 * 新建本类型的空 DTO
	 */
	public BaseDto newDto() {
		try {
			return dtoClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("无法创建DTO: " + dtoClass.getName(), e);
		}
	}

	/**
	 * 按类型码取类型
	 * @return 未知类型码时返回 null
	 */
	public static ChunkType valueOf(int code) {
		for (ChunkType type : values()) {
			if (type.code == code) {
				return type;
			}
		}
		return null;
	}
}
