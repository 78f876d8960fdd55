/*
 * 代替：esc 数据节点（不在本代码树中）的文件上传处理。
 * 上传先写入 root/.dcfstmp/<临时名>，最后一块时校验 MD5 后改为正式文件；断点续传时按临时文件续写。
 */
package com.renribex.esc.ftp.datanode;

import com.renribex.esb.ftp.common.compress.Compressor;
import com.renribex.esb.ftp.common.error.FtpException;
import com.renribex.esb.ftp.common.scrt.Des;
import com.renribex.esb.ftp.utils.MD5Util;
import com.renribex.esc.ftp.comm.dto.BaseDto;
import com.renribex.esc.ftp.comm.dto.FileUploadAuthReqDto;
import com.renribex.esc.ftp.comm.dto.FileUploadAuthRspDto;
import com.renribex.esc.ftp.comm.dto.FileUploadDataReqDto;
import com.renribex.esc.ftp.comm.dto.FileUploadDataRspDto;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 处理 FileUploadAuthReq 与 FileUploadDataReq
 */
public class FileUploadHandler implements DtoHandler {

	private static final Logger log = LoggerFactory.getLogger(FileUploadHandler.class);

	private static final String TMP_DIR = ".dcfstmp";
	private static final String ATTR_TARGET = "upload.target";
	private static final String ATTR_TMP = "upload.tmp";
	private static final String ATTR_RAF = "upload.raf";

	@Override
	public void handle(EscSession session, BaseDto req) throws Exception {
		if (req instanceof FileUploadAuthReqDto) {
			auth(session, (FileUploadAuthReqDto) req);
		} else {
			data(session, (FileUploadDataReqDto) req);
		}
	}

	private void auth(EscSession session, FileUploadAuthReqDto req) throws Exception {
		FileUploadAuthRspDto rsp = new FileUploadAuthRspDto();
		if (!session.fillAuth(req, rsp)) {
			session.send(rsp);
			return;
		}
		File target = session.resolve(req.getFileName());
		File tmpDir = new File(session.getNode().getRoot(), TMP_DIR);
		tmpDir.mkdirs();
		String last = req.getLastRemoteFileName();
		File tmp = null;
		// 上次上传的临时文件名（在本节点临时目录下）
		if (last != null && !last.isEmpty()) {
			tmp = new File(tmpDir, last);
		}
		if (tmp != null && tmp.isFile()) {
			rsp.setRemoteFileSize(tmp.length());
			rsp.setTmpFileMd5(MD5Util.md5(tmp));
			log.info("nano:{}#断点续传#临时文件:{},已收:{}", session.getNano(), tmp.getName(), tmp.length());
		} else {
			tmp = new File(tmpDir, session.getNano() + ".tmp");
			rsp.setRemoteFileSize(0);
		}
		rsp.setTmpFileName(tmp.getName());
		rsp.setServerAddress(session.getSocket().getLocalAddress().getHostAddress() + ":" + session.getSocket().getLocalPort());
		release(session);
		session.attr(ATTR_TARGET, target);
		session.attr(ATTR_TMP, tmp);
		session.attr(ATTR_RAF, new RandomAccessFile(tmp, "rw"));
		session.send(rsp);
	}

	private void data(EscSession session, FileUploadDataReqDto req) throws Exception {
		session.requireAuth();
		RandomAccessFile raf = session.attr(ATTR_RAF);
		if (raf == null) {
			throw new FtpException("FTSE0509", session.getNano(), "未开始上传");
		}
		byte[] cont = req.getFileCont();
		if (cont != null && cont.length > 0) {
			if (req.isScrt()) {
				cont = Des.decrypt3DES(cont, session.desKey());
			}
			if (req.getCompressMode() != null) {
				cont = Compressor.forMode(req.getCompressMode()).decompress(cont);
			}
		}
		// 从客户端给出的位置写（之后的旧内容丢弃）
		raf.setLength(req.getPosition());
		raf.seek(req.getPosition());
		if (cont != null) {
			raf.write(cont);
		}
		FileUploadDataRspDto rsp = new FileUploadDataRspDto();
		rsp.setPieceNum(session.getNode().getPieceNum());
		rsp.setSleepTime(session.getNode().getSleepTime());
		if (req.isLastChunk()) {
			File tmp = session.attr(ATTR_TMP);
			File target = session.attr(ATTR_TARGET);
			release(session);
			String md5 = MD5Util.md5(tmp);
			if (!md5.equals(req.getMd5())) {
				tmp.delete();
				throw new FtpException("FTSE0508", session.getNano(), "文件内容MD5校验失败#server:" + md5 + ",client:" + req.getMd5());
			}
			target.getParentFile().mkdirs();
			if (target.exists() && !target.delete() || !tmp.renameTo(target)) {
				throw new FtpException("FTSE0507", session.getNano(), "临时文件转为正式文件出错#" + target);
			}
			log.info("nano:{}#上传完成#文件:{},大小:{}", session.getNano(), target, target.length());
			rsp.setFilePath(target.getPath());
			session.send(rsp, true, true);
		} else if (!req.isPiece()) {
			session.send(rsp);
		}
	}

	/**
	 * 关闭本会话打开的上传临时文件
	 */
	static void release(EscSession session) {
		RandomAccessFile raf = session.attr(ATTR_RAF);
		if (raf != null) {
			try {
				raf.close();
			} catch (IOException e) {
				log.debug("关闭临时文件出错", e);
			}
			session.attr(ATTR_RAF, null);
		}
	}
}
