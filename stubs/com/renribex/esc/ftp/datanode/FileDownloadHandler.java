/*
 * 代替：esc 数据节点（不在本代码树中）的文件下载处理。
 * 按客户端请求的位置和块大小读出存储目录中的文件，按要求压缩、加密，最后一块带整个文件的 MD5。
 */
package com.renribex.esc.ftp.datanode;

import com.renribex.esb.ftp.common.compress.Compressor;
import com.renribex.esb.ftp.common.error.FtpException;
import com.renribex.esb.ftp.common.scrt.Des;
import com.renribex.esb.ftp.utils.MD5Util;
import com.renribex.esc.ftp.comm.dto.BaseDto;
import com.renribex.esc.ftp.comm.dto.FileDownloadAuthReqDto;
import com.renribex.esc.ftp.comm.dto.FileDownloadAuthRspDto;
import com.renribex.esc.ftp.comm.dto.FileDownloadDataReqDto;
import com.renribex.esc.ftp.comm.dto.FileDownloadDataRspDto;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 处理 FileDownloadAuthReq 与 FileDownloadDataReq
 */
public class FileDownloadHandler implements DtoHandler {

	private static final Logger log = LoggerFactory.getLogger(FileDownloadHandler.class);

	private static final String ATTR_FILE = "download.file";

	@Override
	public void handle(EscSession session, BaseDto req) throws Exception {
		if (req instanceof FileDownloadAuthReqDto) {
			auth(session, (FileDownloadAuthReqDto) req);
		} else {
			data(session, (FileDownloadDataReqDto) req);
		}
	}

	private void auth(EscSession session, FileDownloadAuthReqDto req) throws Exception {
		FileDownloadAuthRspDto rsp = newAuthRsp();
		if (session.fillAuth(req, rsp)) {
			File file = session.resolve(req.getFileName());
			rsp.setFileExists(file.isFile());
			if (file.isFile()) {
				rsp.setFileSize(file.length());
				rsp.setFileVersion(file.lastModified());
				// 断点续传：客户端已有部分的MD5
				if (req.getPropPosition() > 0 && req.getPropPosition() <= file.length()) {
					rsp.setTmpMd5(MD5Util.md5(file, req.getPropPosition()));
				}
				session.attr(ATTR_FILE, file);
			}
			log.info("nano:{}#下载认证#文件:{},存在:{}", session.getNano(), file, file.isFile());
		}
		session.send(rsp);
	}

	private void data(EscSession session, FileDownloadDataReqDto req) throws Exception {
		if (req.isEnd()) {
			// 客户端下载完成的上报
			log.info("nano:{}#下载完成", session.getNano());
			session.close();
			return;
		}
		session.requireAuth();
		File file = session.attr(ATTR_FILE);
		if (file == null) {
			throw new FtpException("FTSE0501", session.getNano(), "文件不存在");
		}
		int pieceNum = session.getNode().getPieceNum();
		if (req.getPieceNum() > 0) {
			pieceNum = Math.min(pieceNum, req.getPieceNum());
		}
		byte[] buf = new byte[pieceNum];
		int read;
		long size;
		try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
			size = raf.length();
			raf.seek(req.getPosition());
			read = raf.read(buf, 0, pieceNum);
		}
		FileDownloadDataRspDto rsp = newDataRsp();
		rsp.setPieceNum(session.getNode().getPieceNum());
		rsp.setSleepTime(session.getNode().getSleepTime());
		rsp.setReadLen(read);
		if (read > 0) {
			byte[] cont = Arrays.copyOf(buf, read);
			Compressor compressor = Compressor.forMode(req.getCompressMode());
			if (compressor != null) {
				byte[] dest = compressor.compress(cont);
				if (dest.length < cont.length) {
					cont = dest;
					rsp.setCompressMode(req.getCompressMode());
				}
			}
			if (req.isScrt()) {
				cont = Des.encrypt3DES(cont, session.desKey());
				rsp.setScrt(true);
			}
			rsp.setContLen(cont.length);
			rsp.setFileCont(cont);
		}
		boolean lastChunk = read < 0 || req.getPosition() + read >= size;
		if (lastChunk) {
			rsp.setMd5(MD5Util.md5(file));
		}
		session.send(rsp, lastChunk, false);
	}

	/** 认证应答（目录方式下载用其子类） */
	protected FileDownloadAuthRspDto newAuthRsp() {
		return new FileDownloadAuthRspDto();
	}

	/** 数据应答（目录方式下载用其子类） */
	protected FileDownloadDataRspDto newDataRsp() {
		return new FileDownloadDataRspDto();
	}
}
