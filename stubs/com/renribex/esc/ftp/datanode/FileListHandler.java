/*
 * 代替：esc 数据节点（不在本代码树中）的目录文件列表：认证（FileListAuthReq）后，
 * 按请求列出存储目录中该目录下的文件（可含子目录、可限定最多个数），文件名为 "请求目录/相对路径"，逗号分隔。
 */
package com.renribex.esc.ftp.datanode;

import com.renribex.esb.ftp.common.error.FtpErrCode;
import com.renribex.esb.ftp.common.error.FtpException;
import com.renribex.esc.ftp.comm.dto.BaseDto;
import com.renribex.esc.ftp.comm.dto.FileListAuthReqDto;
import com.renribex.esc.ftp.comm.dto.FileListAuthRspDto;
import com.renribex.esc.ftp.comm.dto.FileListReqDto;
import com.renribex.esc.ftp.comm.dto.FileListReqNumDto;
import com.renribex.esc.ftp.comm.dto.FileListRspDto;
import com.renribex.esc.ftp.comm.dto.FileListRspNumDto;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 处理 FileListAuthReq、FileListReq 与 FileListReqNum
 */
public class FileListHandler implements DtoHandler {

	private static final Logger log = LoggerFactory.getLogger(FileListHandler.class);

	private static final String ATTR_REQ = "list.authReq";
	private static final String ATTR_SEQ = "list.authSeq";

	@Override
	public void handle(EscSession session, BaseDto req) throws Exception {
		if (req instanceof FileListAuthReqDto) {
			auth(session, (FileListAuthReqDto) req);
		} else if (req instanceof FileListReqNumDto) {
			FileListReqNumDto numReq = (FileListReqNumDto) req;
			FileListRspNumDto rsp = new FileListRspNumDto();
			rsp.setFileList(list(session, numReq.getAuthSeq(), numReq.getRemoreFileDir(), numReq.isSubFlag(), numReq.getDownloadMaxFileNum()));
			session.send(rsp, true, true);
			session.close();
		} else {
			FileListReqDto listReq = (FileListReqDto) req;
			FileListRspDto rsp = new FileListRspDto();
			rsp.setFileList(list(session, listReq.getAuthSeq(), listReq.getRemoreFileDir(), listReq.isSubFlag(), 0));
			session.send(rsp, true, true);
			session.close();
		}
	}

	private void auth(EscSession session, FileListAuthReqDto req) throws Exception {
		FileListAuthRspDto rsp = new FileListAuthRspDto();
		if (!session.checkPasswd(req)) {
			rsp.setErrCode(FtpErrCode.AuthUserFailed);
			rsp.setErrMsg("用户或口令错误#uid:" + req.getUid());
		} else if (!session.resolve(req.getRemoreFileDir()).isDirectory()) {
			rsp.setErrCode("FTSE0524");
			rsp.setErrMsg("目录不存在#" + req.getRemoreFileDir());
		} else {
			rsp.setAuth(true);
			rsp.setAuthSeq(session.getSeq() + "-" + session.getNano());
			session.attr(ATTR_REQ, req);
			session.attr(ATTR_SEQ, rsp.getAuthSeq());
		}
		log.info("nano:{}#目录列表认证#目录:{},通过:{}", session.getNano(), req.getRemoreFileDir(), rsp.isAuth());
		session.send(rsp);
	}

	/**
	 * 列出目录下的文件；请求中未给出的目录与子目录标志取认证请求中的
	 */
	private String list(EscSession session, String authSeq, String dirName, boolean subFlag, int maxNum) throws FtpException {
		session.requireAuth();
		FileListAuthReqDto authReq = session.attr(ATTR_REQ);
		if (authReq == null || !session.attr(ATTR_SEQ).equals(authSeq)) {
			throw new FtpException(FtpErrCode.AuthUserFailed, session.getNano(), "授权序号不符#" + authSeq);
		}
		if (dirName == null) {
			dirName = authReq.getRemoreFileDir();
		}
		List<String> names = new ArrayList<String>();
		collect(session.resolve(dirName), dirName, subFlag || authReq.isSubFlag(), maxNum, names);
		log.info("nano:{}#目录列表#目录:{},文件数:{}", session.getNano(), dirName, names.size());
		return String.join(",", names);
	}

	private void collect(File dir, String prefix, boolean subFlag, int maxNum, List<String> names) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		Arrays.sort(files);
		for (File f : files) {
			if (maxNum > 0 && names.size() >= maxNum) {
				return;
			}
			// 上传中的临时文件不列出
			if (f.getName().startsWith(".dcfs")) {
				continue;
			}
			if (f.isFile()) {
				names.add(prefix + "/" + f.getName());
			} else if (subFlag && f.isDirectory()) {
				collect(f, prefix + "/" + f.getName(), true, maxNum, names);
			}
		}
	}
}
