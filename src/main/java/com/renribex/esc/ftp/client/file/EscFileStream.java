/*
 * Keeps the same transfer and MD5 logic as the file-backed class, but entirely in memory. An
 * upload reads the constructor's byte array through a ByteArrayInputStream, feeding md5Alg until
 * the digest is fixed. A download collects bytes with openForWrite and write into a
 * ByteArrayOutputStream, and finish compares their digest with the expected value. No temporary or
 * properties file is created, and the path fields are not assigned by any method here.
 */
package com.renribex.esc.ftp.client.file;

import com.renribex.esb.ftp.common.error.FtpException;
import com.renribex.esb.ftp.common.scrt.Md5Alg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * 文件流
 * 
 * </pre>
 */
public class EscFileStream {
	private static final Logger log = LoggerFactory.getLogger(EscFileStream.class);
	// 配置文件属性名
	public static final String MD_5_PROP_NAME = "ClientFileMd5";
	public static final String LOCAL_FILE_PROP_NAME = "localFile";
	public static final String LOCAL_FILE_M_TIME_PROP_NAME = "localFileMTime";
	public static final String TMP_FILE_PROP_NAME = "tmpfile";
	public static final String ADDR_PROP_NAME = "addr";
	public static final String POSITION_PROP_NAME = "position";
	public static final String FILE_SIZE_PROP_NAME = "fileSize";
	public static final String FILE_VERSION_PROP_NAME = "fileVersion";
	public static final String OPT_TYPE_PROP_NAME = "optType"; // "PUT"表示上传文件，"GET"表示下载文件
	
	// 传送文件名函数
	private String fileName;				// 文件路径和名称
	private String realFileName;			// 真正的文件路径和名称
	private String tmpFileName;				// 临时文件路径和名称
	private String cfgFileName;				// 配置文件路径和名称

	// 配置信息函数
	private Properties fileProperties = new Properties();	// 文件配置信息
	private File file;						// 正式的文件
	private File tmpFile;					// 临时文件
	private File cfgFile;					// 配置文件
	private Md5Alg md5Alg = new Md5Alg();	// 加密算法
	private String fileMd5;				 	// 文件MD5校验（加密前）
	private long fileSize;					// 文件大小
	private long filePosition = 0;			// 文件位置
	private long nano;						// 一次传送的流水号
	private String flowNo;

	// 配置文件的信息
	private String propMd5;					// 此MD5为需要加密的MD5
	private String propLocalFile;
	private long propLocalFileMTime;		// 客户端文件的最后修改时间
	private String propTmpFile;				// 临时下载文件
	private String propAddr;
	private long propPosition;
	private long propFileSize;
	private long propFileVersion;
	private String propOptType;
	
	private RandomAccessFile reader;	 	// 客户端传送文件流
	
	private ByteArrayInputStream byteArrayInputStream;
	private ByteArrayOutputStream byteArrayOutputStream;
	
	private byte[] localStream;
	/**
	 * ByteArrayInputStream reads the given array in place, so reads and reMd5ForRead both see that
	 * same array.
	 */
	public EscFileStream(byte[] fileStream) throws FtpException {
		localStream = fileStream;
		byteArrayInputStream = new ByteArrayInputStream(localStream);
	}

	/**
	 * 
	 * 打开文件，获取写
	 *
	 * @return
	 * @throws FtpException
	 */
	public long openForWrite() throws FtpException {
		// A new buffer per call discards earlier written bytes; there is no resume, so 0 is always
		// returned.
		byteArrayOutputStream = new ByteArrayOutputStream();
		propOptType = "GET";
		propLocalFileMTime = 0;
		filePosition = 0;
		fileMd5 = null;
		return 0;
	}
	

	/**
	 * 打开文件,读
	 *
	 * @param position
	 * @throws FtpException
	 */
	public void openForRead(long position) throws FtpException {
		// position is not applied here; fileSize is the array length and read uses it to detect
		// the end.
		fileSize = localStream.length;
		propOptType = "PUT";
		fileMd5 = null;
	}
	
	/**
	 * 读数据
	 * @param buf
	 * @param pieceNum
	 * @return
	 * @throws FtpException
	 */
	public int read(byte[] buf, int pieceNum) throws FtpException {
		return read(buf, 0, pieceNum);
	}

	/**
	 * 读数据
	 * @param buf
	 * @param offset
	 * @param len
	 * @return
	 * @throws FtpException
	 */
	public int read(byte[] buf, int offset, int len) throws FtpException {
		int readLen;

		try {
			// Returns -1 once the array is exhausted; after close the stream is null and the
			// NullPointerException becomes FTSE0509.
			readLen = byteArrayInputStream.read(buf, offset, len);

			if (readLen > 0) {
				filePosition += readLen;
				if (fileMd5 == null || fileMd5.length() == 0) {
					md5Alg.update(buf, offset, readLen);
				}
			}
		} catch (Exception e) {
			log.error("nano:{}#FileReadError", nano, e);
			throw new FtpException("FTSE0509", nano, e);
		}

		// For a 100-byte array read with len 64, the second read returns 36 < 64 and the digest is
		// fixed.
		if (readLen < len || filePosition >= fileSize) {
			digestFileMd5();
		}

		return readLen;
	}

	
	public void write(byte[] bytes, int len) throws FtpException, IOException {
		// Requires openForWrite, since the output buffer is created there.
		byteArrayOutputStream.write(bytes, 0, len);
		md5Alg.update(bytes, 0, len);

		//写数据之后，更新文件位置
		filePosition += Math.min(bytes.length, len);
	}
	
	public void finish(String md5) throws FtpException {
		
		// cfgFile is never assigned in this class, so deleteQuietly receives null and does
		// nothing.
		FileUtils.deleteQuietly(cfgFile);
		
		// close nulls the output buffer, so getFileBytes returns null after finish.
		close();
		// 检查Md5
		String tmpMd5 = digestFileMd5();
		if (!tmpMd5.equals(md5)) {
			log.error("nano:{}#文件内容MD5校验失败,local={},remote={}", nano, tmpMd5, md5);
			throw new FtpException("FTSE0508", nano);
		}
	}

	public void close() throws FtpException {
		try {
			// Closing these streams has no effect on their data; nulling them makes later reads or
			// writes fail.
			if (byteArrayInputStream != null) {
				byteArrayInputStream.close();
				byteArrayInputStream = null;
			}
			if (byteArrayOutputStream != null) {
				byteArrayOutputStream.close();
				byteArrayOutputStream = null;
			}
		} catch (Exception e) {
			throw new FtpException("FTSE0505", nano, e);
		}
	}
	
	public String digestFileMd5() {
		if (fileMd5 == null || fileMd5.length() == 0) {
			fileMd5 = md5Alg.digestAndString();
		}

		return fileMd5;
	}
	
	public byte[] getFileBytes() {
		// Returns a copy of everything written so far, or null before openForWrite and after
		// close.
		if(byteArrayOutputStream != null) {
			return byteArrayOutputStream.toByteArray();
		}
		
		return null;
	}

	public long getFileSize() {
		return fileSize;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("realFileName=").append(realFileName);

		return sb.toString();
	}
	
	/**
	 * 重新做Md5，将文件读写的位置指向position
	 * @param position
	 * @throws IOException
	 */
	public void reMd5ForRead(long position) throws IOException {
		// Hashes the first position bytes straight from the array, then rewinds to the start and
		// skips, since mark was never set. For example, position 4096 hashes bytes 0 through 4095,
		// and the next read starts at byte 4096. The int cast limits position to the int range.
		md5Alg.update(localStream, 0, (int) position);
		byteArrayInputStream.reset();
		byteArrayInputStream.skip(position);
		filePosition = position;
	}

	public String getFileName() {
		return fileName;
	}

	public String getRealFileName() {
		return realFileName;
	}

	public String getTmpFileName() {
		return tmpFileName;
	}

	public String getCfgFileName() {
		return cfgFileName;
	}

	public long getNano() {
		return nano;
	}

	public void setNano(long nano) {
		this.nano = nano;
	}

	public String getFileMd5() {
		return fileMd5;
	}

	public void setFileMd5(String fileMd5) {
		this.fileMd5 = fileMd5;
	}

	public String getPropMd5() {
		return propMd5;
	}

	public void setPropMd5(String propMd5) {
		this.propMd5 = propMd5;
	}

	public String getPropLocalFile() {
		return propLocalFile;
	}

	public void setPropLocalFile(String propLocalFile) {
		this.propLocalFile = propLocalFile;
	}

	public long getPropLocalFileMTime() {
		return propLocalFileMTime;
	}

	public void setPropLocalFileMTime(long propLocalFileMTime) {
		this.propLocalFileMTime = propLocalFileMTime;
	}

	public String getPropTmpFile() {
		return propTmpFile;
	}

	public void setPropTmpFile(String propTmpFile) {
		this.propTmpFile = propTmpFile;
	}

	public String getPropAddr() {
		return propAddr;
	}

	public void setPropAddr(String propAddr) {
		this.propAddr = propAddr;
	}

	public long getPropPosition() {
		return propPosition;
	}

	public long getPropFileSize() {
		return propFileSize;
	}

	public void setPropFileSize(long propFileSize) {
		this.propFileSize = propFileSize;
	}

	public long getPropFileVersion() {
		return propFileVersion;
	}

	public void setPropFileVersion(long propFileVersion) {
		this.propFileVersion = propFileVersion;
	}

	public String getFlowNo() {
		return flowNo;
	}

	public void setFlowNo(String flowNo) {
		this.flowNo = flowNo;
	}
	

}
