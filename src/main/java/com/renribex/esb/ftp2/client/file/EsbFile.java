/*
 * Client-side file for chunked transfer. For upload, openForRead positions a RandomAccessFile, and
 * each read fills one piece, advances the offset and adds the whole file's MD5 to the last piece.
 * For download, openForWrite reopens the .tmp file at the resume offset, write appends pieces and
 * writeIdx records progress. finish or finishWithFileSize then verifies the result and moves it
 * over the real file, unzipping first when zipFlag is set. One RandomAccessFile serves whichever
 * mode was opened last.
 */
package com.renribex.esb.ftp2.client.file;

import com.renribex.esb.ftp.common.error.FtpErrCode;
import com.renribex.esb.ftp.common.error.FtpException;
import com.renribex.esb.ftp.common.msg.FileMsgBean;
import com.renribex.esb.ftp.utils.MD5Util;
import com.renribex.esb.ftp2.client.conns.GlobalCons;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 客户端文件：上传时按分片读取(最后一片附带整个文件的MD5)；下载时写入 &lt;文件&gt;.tmp，
 * 已收分片数记在 &lt;文件&gt;.wjcs(首行 idx=N)供断点续传，校验通过后改为正式文件。
 */
public class EsbFile {

	private static final Logger log = LoggerFactory.getLogger(EsbFile.class);

	private final File file;

	private final File tmpFile;

	private final File cfgFile;

	private RandomAccessFile raf;

	private long position;

	private String nano;

	private boolean zipFlag;

	/**
	 * @param fileName 本地文件名
	 * @param mode 打开方式(客户端为2)
	 */
	public EsbFile(String fileName, int mode) {
		this.file = new File(fileName);
		this.tmpFile = new File(fileName + GlobalCons.TMP_FILE_EXT);
		this.cfgFile = new File(fileName + GlobalCons.CFG_FILE_EXT);
	}

	/** 检查下载的本地文件：不能是目录，所在目录不存在时创建 */
	public void check() throws FtpException {
		if (file.isDirectory()) {
			throw new FtpException("FTSE0511", nano, "本地文件是目录：" + file);
		}
		File dir = file.getAbsoluteFile().getParentFile();
		// Using the absolute path's parent means a bare file name still yields the working
		// directory. A directory that cannot be created raises FTSE0524.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new FtpException("FTSE0524", nano, "无法创建本地路径：" + dir);
		}
	}

	public boolean hasTempFile() {
		return tmpFile.exists();
	}

	/** 文件当前大小 */
	public long getSize() {
		return file.length();
	}

	public void openForRead(long offset) throws FtpException {
		try {
			raf = new RandomAccessFile(file, "r");
			raf.seek(offset);
			position = offset;
		} catch (IOException e) {
			log.error("nano:{}#打开文件[{}]出错", nano, file, e);
			throw new FtpException(FtpErrCode.FileReadError, nano, e.toString());
		}
	}

	/**
	 * 读取一个分片(大小为 bean.pieceNum)到 bean，设置分片偏移量和是否最后分片；最后分片时设置整个文件的MD5。
	 */
	public void read(FileMsgBean bean) throws FtpException {
		try {
			long size = raf.length();
			// The piece is the smaller of pieceNum and the bytes left. With size 10, pieceNum 4
			// and position 8, the piece is 2 bytes, position becomes 10 and the piece is marked
			// last. An empty file yields one empty last piece.
			byte[] cont = new byte[(int) Math.min(bean.getPieceNum(), size - position)];
			raf.readFully(cont);
			bean.setOffset(position);
			bean.setFileCont(cont);
			position += cont.length;
			bean.setLastPiece(position >= size);
			if (bean.isLastPiece()) {
				// Rereads the whole file from disk; if the file is unreadable, the MD5 is left
				// null.
				bean.setMd5(MD5Util.md5(file));
			}
		} catch (IOException e) {
			log.error("nano:{}#读文件[{}]出错", nano, file, e);
			throw new FtpException(FtpErrCode.FileReadError, nano, e.toString());
		}
	}

	/** 打开临时文件，从 offset 处继续写(offset 为0时清空) */
	public void openForWrite(long offset) throws FtpException {
		try {
			raf = new RandomAccessFile(tmpFile, "rw");
			// Truncating to offset drops any bytes written after the last recorded piece, so
			// resumed pieces never follow stale data. Offset 0 empties the file.
			raf.setLength(offset);
			raf.seek(offset);
		} catch (IOException e) {
			log.error("nano:{}#打开临时文件[{}]出错", nano, tmpFile, e);
			throw new FtpException(FtpErrCode.FileReadError, nano, e.toString());
		}
	}

	/** 写入 bean 中的分片 */
	public void write(FileMsgBean bean) throws FtpException {
		try {
			raf.write(bean.getFileCont());
		} catch (IOException e) {
			log.error("nano:{}#写临时文件[{}]出错", nano, tmpFile, e);
			throw new FtpException(FtpErrCode.FileReadError, nano, e.toString());
		}
	}

	/** 记录已接收的分片数 */
	public void writeIdx(int idx) throws FtpException {
		try {
			Files.write(cfgFile.toPath(), ("idx=" + idx + "\n").getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new FtpException("FTSE2504", nano, e.toString());
		}
	}

	/** 大文件下载记录已接收的分片数 */
	public void writeLargeIdx(int idx) throws FtpException {
		writeIdx(idx);
	}

	/** 校验临时文件MD5，通过后改为正式文件 */
	public void finish(String md5) throws FtpException {
		// Closing first flushes pending writes and releases the handle before the temp file is
		// hashed and moved.
		close();
		String tmpMd5 = MD5Util.md5(tmpFile);
		// A null remote MD5 always fails. Case is ignored when comparing the hex digests.
		if (md5 == null || !md5.equalsIgnoreCase(tmpMd5)) {
			log.error("nano:{}#文件内容MD5校验失败,local={},remote={}", nano, tmpMd5, md5);
			throw new FtpException(FtpErrCode.FileCheckError, nano, "文件MD5校验失败");
		}
		toFormalFile();
	}

	/** 校验临时文件大小，通过后改为正式文件 */
	public void finishWithFileSize(long fileSize) throws FtpException {
		close();
		// Compares the temp file as received, which is the compressed size when zipFlag is set.
		if (tmpFile.length() != fileSize) {
			log.error("nano:{}#文件大小校验失败,local={},remote={}", nano, tmpFile.length(), fileSize);
			throw new FtpException(FtpErrCode.FileCheckError, nano, "文件大小校验失败");
		}
		toFormalFile();
	}

	private void toFormalFile() throws FtpException {
		try {
			// Only the first zip entry is extracted over the target, and the temp file is deleted
			// after the copy.
			if (zipFlag) {
				try (ZipInputStream zin = new ZipInputStream(new FileInputStream(tmpFile))) {
					zin.getNextEntry();
					Files.copy(zin, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				Files.delete(tmpFile.toPath());
			} else {
				Files.move(tmpFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			// The progress file is removed last, so a failed conversion keeps the resume record.
			Files.deleteIfExists(cfgFile.toPath());
		} catch (IOException e) {
			log.error("nano:{}#临时文件[{}]转换为正式文件出错", nano, tmpFile, e);
			throw new FtpException("FTSE0507", nano, e.toString());
		}
	}

	public void close() throws FtpException {
		if (raf != null) {
			try {
				raf.close();
				raf = null;
			} catch (IOException e) {
				throw new FtpException("FTSE0505", nano, e.toString());
			}
		}
	}

	/** 把文件压缩为 &lt;文件&gt;.wjcs.zip */
	public static void zipFile(String fileName) throws FtpException {
		File src = new File(fileName);
		try (InputStream in = new FileInputStream(src);
				ZipOutputStream zout = new ZipOutputStream(
						new FileOutputStream(fileName + GlobalCons.CFG_FILE_EXT + ".zip"))) {
			zout.putNextEntry(new ZipEntry(src.getName()));
			in.transferTo(zout);
			zout.closeEntry();
		} catch (IOException e) {
			log.error("压缩文件[{}]出错", fileName, e);
			throw new FtpException(FtpErrCode.FileReadError, e);
		}
	}

	public void setNano(String nano) {
		this.nano = nano;
	}

	public void setZipFlag(boolean zipFlag) {
		this.zipFlag = zipFlag;
	}
}
