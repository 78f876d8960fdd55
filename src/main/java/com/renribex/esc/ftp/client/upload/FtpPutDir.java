/*
 * Uploads every regular file under a local directory, one at a time, with a separate FtpPut for
 * each, and reports the result as XML built by FileXmlUtil.createRetXml. doPutFileDir runs the
 * steps in order: check the directory, collect its files (recursing only when subDirFlag is set),
 * reject an empty list, then upload. A failed file is recorded and the loop carries on, so the
 * outcome is the lists of succeeded and failed paths plus a summary code. doAnsynFtpFile instead
 * hands an FtpPutDirAsync task to the inherited thread pool.
 */
package com.renribex.esc.ftp.client.upload;

import com.renribex.esb.ftp.common.error.FtpException;
import com.renribex.esb.ftp.common.msg.FileXmlUtil;
import com.renribex.esc.ftp.client.BaseFtp;
import com.renribex.esc.ftp.client.FtpClientConfig;
import com.renribex.esc.ftp.client.ftp.FtpBack;
import com.renribex.esc.ftp.client.report.FtpPutReport;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FTP文件目录传输
 */
public class FtpPutDir extends BaseFtp {
	/**
	 * Named after FtpPut, so this class's messages are logged under FtpPut's logger.
	 */
	private static final Logger log = LoggerFactory.getLogger(FtpPut.class);
	private String localFileDirPath; // 本地目录路径
	private File localFileDir; // 本地目录
	private String remoteFileDirPath; // 远程目录路径
	private List<File> fileDirPathList = new ArrayList<File>(); // 本地目录下文件List
	private String remoteFileName; // 远程文件名称
	private String localFileName; // 本地文件名称
	private String tranCode; // 交易码
	private boolean deleFlag; // 文件删除标志
	private boolean subDirFlag; // 子目录标志
	private FtpClientConfig config; // 客户端配置对象
	private FtpPutReport report; // 文件传输报告
	private List<String> successFileList = new ArrayList<String>();
	private List<String> failFileList = new ArrayList<String>();
	private String retCode = "";
	private String retMsg = "";

	/* 目录方式上传文件 */
	public FtpPutDir(String localFileDirPath, String remoteFileDirPath, String tranCode, FtpClientConfig config,
			boolean deleFlag, boolean subDirFlag) {
		// 与目录下文件的路径同样规整（去掉末尾的分隔符），按其长度截取相对路径
		this.localFileDirPath = new File(localFileDirPath).getPath();
		this.localFileDir = new File(localFileDirPath);
		remoteFileDirPath.replace("/", "");
		this.remoteFileDirPath = remoteFileDirPath;
		this.tranCode = tranCode;
		this.config = config;
		this.deleFlag = deleFlag;
		this.subDirFlag = subDirFlag;
		// Called with the configured async pool setting so the inherited pool used by
		// doAnsynFtpFile is ready.
		initThreadPool(config.getAsyncPool());
	}

	// 文件路径检测
	private void fileDirCheck() throws FtpException {
		if (!localFileDir.exists()) {
			log.info("目录不存在", "FTSE0524");
			throw new FtpException("FTSE0524", "FTSE0524 - 目录不存在");
		}
		if (localFileDir.isFile()) {
			log.info("路径非目录错误", "FTSE0525");
			throw new FtpException("FTSE0525", "FTSE0525 - 路径非目录错误");
		}
		// Clearing here keeps files from an earlier doPutFileDir call on this object out of the
		// new list.
		fileDirPathList.clear();
	}

	/* 使用递归获取子文件 */
	public void getlocalFileList(File source) {
		for (File file : source.listFiles()) {
			if (file.isDirectory()) {
				if (this.subDirFlag == true) {
					getlocalFileList(file);
				}
			} else {
				// Files ending in .dcfscfg are never uploaded, so a directory holding only such
				// files fails the empty check with FTSE0526.
				if (!file.getName().endsWith(".dcfscfg")) {
					fileDirPathList.add(file);
				}
			}
		}

	}

	// 文件List判空
	private void checkFilePathList() throws FtpException {
		if (fileDirPathList.isEmpty()) {
			log.debug("目标文件夹：" + localFileDirPath + "  为空");
			log.info("目录中无文件", "FTSE0526");
			throw new FtpException("FTSE0526", "FTSE0526 - 目录中无文件");
		}
	}

	// 目录中文件上传
	private void doPutFileDirUp() {
		FtpPut ftpPut = null;
		this.successFileList.clear();
		this.failFileList.clear();

		// retCode and retMsg end up holding the last failure seen; mode 0 and a timeout argument
		// of 0 are passed for every file.
		for (int x = 0; x < fileDirPathList.size(); x++) {
			try {
				int mode = 0;

				localFileName = fileDirPathList.get(x).toString().replace("\\", "/");

				if (remoteFileDirPath.isEmpty()) {
					// 远程路径为空,则使用命令空间+文件相对路径+文件名称
					/* 例: /common/test1.txt */
					remoteFileName = localFileName.substring(localFileDirPath.length());
				} else {
					// 使用命令空间+文件相对路径+文件名称
					remoteFileName = remoteFileDirPath + "/" + localFileName.substring(localFileDirPath.length() + 1);
				}

				ftpPut = new FtpPut(localFileName, remoteFileName, tranCode, mode, config);

				String successFilePath = ftpPut.doPutFile(0, deleFlag);
				this.successFileList.add(successFilePath);
				log.info("传输文件：" + successFilePath + "成功。 传输文件成功个数：" + successFileList.size() + "个。 共" + fileDirPathList.size()
						+ "个");

			} catch (IOException e1) {
				// IOExceptions are recorded under FTSE0005 without being logged here, unlike
				// FtpExceptions.
				this.failFileList.add(localFileName);
				retCode = "FTSE0005";
				retMsg = e1.getMessage();
			} catch (FtpException e) {
				this.failFileList.add(localFileName);
				log.error("传输文件：" + localFileName + "失败。 传输文件失败个数：" + failFileList.size() + "个。 共" + fileDirPathList.size()
						+ "个");
				retCode = e.getCode();
				retMsg = e.getMessage();
			} finally {
				// 关闭FTP客户端
				ftpPut.close();
			}

		}

	}

	/**
	 * @Description 目录传输方法
	 */
	public String doPutFileDir() throws IOException, FtpException {
		String xml = null;

		try {
			// 本地目录检测
			fileDirCheck();

			// 获取本地文件List
			getlocalFileList(localFileDir);

			// 检测目录是否有文件
			checkFilePathList();

			// 目录中文件上传
			doPutFileDirUp();

		} catch (FtpException e) {
			// A failed directory check or an empty directory returns XML at once with code
			// FTSE0524, FTSE0525 or FTSE0526, and no upload is attempted.
			retCode = e.getCode();
			retMsg = e.getMessage();
			xml = FileXmlUtil.createRetXml(this.successFileList, this.failFileList, retCode);
			return xml;
		}

		// The summary code replaces any per-file code: FTSE0000 when nothing failed, FTSE9999 when
		// at least one file failed; retMsg is not part of the XML.
		if (failFileList.isEmpty()) {
			log.info("文件全部上传成功，文件个数：" + successFileList.size());
			retCode = "FTSE0000";
		} else {
			log.info("存在上传失败的文件，文件个数：" + failFileList.size());
			retCode = "FTSE9999";
		}

		xml = FileXmlUtil.createRetXml(this.successFileList, this.failFileList, retCode);
		return xml;

	}

	/**
	 * @Description 文件传输异步方法
	 */
	public void doAnsynFtpFile(FtpBack ftpBack, FtpPutDir ftpPutDir, String ftpMethods)
			throws FtpException, IOException {
		// The submitted task gets the ftpPutDir argument, not this object, so the caller chooses
		// which instance does the work.
		pool.execute(new FtpPutDirAsync(ftpBack, ftpPutDir, ftpMethods));
	}

	/* 获取上传成功文件列表 */
	public List<String> getSuccessFileList() {
		// Returns the live list, which the next upload run clears and refills.
		return successFileList;
	}

	public String getTranCode() {
		return this.tranCode;
	}

}
