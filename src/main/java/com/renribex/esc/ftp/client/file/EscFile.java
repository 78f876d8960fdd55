/*
 * Tracks one client-side transfer of the file at the given path. It uses two sibling files: a
 * temporary file that receives downloaded bytes, and a properties file that records resume state.
 * Uploads call openForRead, then read, which feeds md5Alg, then close; downloads call
 * openForWrite, then write into the temporary file, then finish, which checks the MD5 and renames
 * the temporary file onto the real path. filePosition is the one cursor moved by reads, writes,
 * seeks and loadFileProperties, and saveFileProperties persists it with the prop fields. fileMd5
 * caches the digest once taken, so each open resets it to null.
 */
package com.renribex.esc.ftp.client.file;

import com.renribex.esb.ftp.common.error.FtpException;
import com.renribex.esb.ftp.common.scrt.Md5Alg;
import com.renribex.esb.ftp.common.scrt.ScrtUtil;
import com.renribex.esb.ftp.utils.PropertiesTool;
import com.renribex.esc.ftp.client.helper.FileMd5Helper;
import com.renribex.esc.ftp.client.report.FtpPutReport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * 文件
 * </pre>
 */
public class EscFile {
	private static final Logger log = LoggerFactory.getLogger(EscFile.class);
	// 配置文件属性名
	public static final String MD_5_PROP_NAME = "ClientFileMd5";		// 此MD5为加密后的MD5
	/**
	 * Keys shared by saveFileProperties and loadFileProperties; save also writes "nano" and
	 * "flowNo", which load does not read back.
	 */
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
	/**
	 * While this is null or empty, read keeps feeding md5Alg; once set, digestFileMd5 returns it
	 * unchanged.
	 */
	private String fileMd5;				 	// 文件MD5校验（加密前）
	private RandomAccessFile reader;	 	// 客户端传送文件流
	private RandomAccessFile tmpWriter; 	// 客户端接收文件流
	private RandomAccessFile cfgRaf;	 	// 配置文件流
	private long fileSize;					// 文件大小
	/**
	 * Live cursor, advanced by read and write and moved by the seek and reMd5 methods;
	 * saveFileProperties stores this value, not propPosition.
	 */
	private long filePosition = 0;			// 文件位置
	private long nano;						// 一次传送的流水号
	private String flowNo;

	// 配置文件的信息
	private String propMd5;					// 此MD5为需要加密的MD5
	/**
	 * Filled by loadFileProperties from the properties file, or set by the open methods and
	 * setters before a save.
	 */
	private String propLocalFile;
	private long propLocalFileMTime;		// 客户端文件的最后修改时间
	private String propTmpFile;				// 临时下载文件
	private String propAddr;
	private long propPosition;
	private long propFileSize;
	private long propFileVersion;
	private String propOptType;

	/**
	 * Only builds File objects and does no I/O; for example "/data/a.txt" yields
	 * "/data/a.txt.dcfstmp" and "/data/a.txt.dcfscfg".
	 */
	public EscFile(String fileName) throws FtpException {
		this.fileName = fileName;
		this.realFileName = fileName;
		this.file = new File(realFileName);
		// 临时文件
		this.tmpFileName = realFileName + ".dcfstmp";
		this.tmpFile = new File(tmpFileName);

		// 配置文件
		this.cfgFileName = realFileName + ".dcfscfg";
		this.cfgFile = new File(cfgFileName);
	}

	/**
	 * 保存文件的配置信息
	 * @param close 是否在保存完毕后关闭配置文件
	 * @throws FtpException 保存配置信息出错
	 */
	public void saveFileProperties(boolean close) throws FtpException {
		try {
			// Needs cfgRaf opened by openForRead or openForWrite; otherwise the
			// NullPointerException is wrapped as FTSE2504. Rewriting from offset 0 leaves only the
			// latest snapshot in the file.
			cfgRaf.seek(0);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			// The digest is stored through ScrtUtil.encryptEsb, and loadFileProperties reverses it
			// with decryptEsb.
			PropertiesTool.setByNullSafe(fileProperties, MD_5_PROP_NAME, ScrtUtil.encryptEsb(fileMd5));
			PropertiesTool.setByNullSafe(fileProperties, LOCAL_FILE_PROP_NAME, propLocalFile);
			PropertiesTool.setByNullSafe(fileProperties, LOCAL_FILE_M_TIME_PROP_NAME, String.valueOf(propLocalFileMTime));
			PropertiesTool.setByNullSafe(fileProperties, TMP_FILE_PROP_NAME, propTmpFile);
			PropertiesTool.setByNullSafe(fileProperties, ADDR_PROP_NAME, propAddr);
			PropertiesTool.setByNullSafe(fileProperties, POSITION_PROP_NAME, String.valueOf(filePosition));
			PropertiesTool.setByNullSafe(fileProperties, FILE_SIZE_PROP_NAME, String.valueOf(propFileSize));
			PropertiesTool.setByNullSafe(fileProperties, FILE_VERSION_PROP_NAME, String.valueOf(propFileVersion));
			PropertiesTool.setByNullSafe(fileProperties, OPT_TYPE_PROP_NAME, propOptType);
			PropertiesTool.setByNullSafe(fileProperties, "nano", String.valueOf(nano));
			PropertiesTool.setByNullSafe(fileProperties, "flowNo", flowNo);

			// Serialising to memory first lets the whole snapshot go to the file in a single
			// write.
			fileProperties.store(bos, "file properties");
			cfgRaf.write(bos.toByteArray());
			// 新内容比原内容短时截去旧的尾部
			cfgRaf.setLength(cfgRaf.getFilePointer());
		} catch (Exception e) {
			log.error("nano:{}#保存文件的配置信息出错", nano, e);
			throw new FtpException("FTSE2504", nano, e);
		} finally {
			try {
				// Leaving the handle open lets repeated saves during a transfer reuse it; a close
				// error is only logged.
				if (close) {
					cfgRaf.close();
				}
			} catch (Exception e) {
				log.error("nano:{}#flowNo:{}#", nano, flowNo, e);
			}
		}
	}

	/**
	 * 加载文件的配置信息
	 * @throws FtpException 加载配置信息出错
	 */
	public void loadFileProperties() throws FtpException {
		try {
			// With no properties file the prop fields keep their current values, which are zero or
			// null for a new object.
			if (cfgFile.exists()) {
				PropertiesTool.load(fileProperties, cfgFile);

				propMd5 = ScrtUtil.decryptEsb(fileProperties.getProperty(MD_5_PROP_NAME));
				propLocalFile = fileProperties.getProperty(LOCAL_FILE_PROP_NAME);
				// Missing numeric keys default to "0"; a non-numeric value throws
				// NumberFormatException, which is wrapped as FTSE2503.
				propLocalFileMTime = Long.parseLong(fileProperties.getProperty(LOCAL_FILE_M_TIME_PROP_NAME, "0"));
				propTmpFile = fileProperties.getProperty(TMP_FILE_PROP_NAME);
				propAddr = fileProperties.getProperty(ADDR_PROP_NAME);
				propPosition = Long.parseLong(fileProperties.getProperty(POSITION_PROP_NAME, "0"));
				propFileSize = Long.parseLong(fileProperties.getProperty(FILE_SIZE_PROP_NAME, "0"));
				propFileVersion = Long.parseLong(fileProperties.getProperty(FILE_VERSION_PROP_NAME, "0"));
				propOptType = fileProperties.getProperty(OPT_TYPE_PROP_NAME);
			}
		} catch (Exception e) {
			log.error("nano:{}#加载文件的配置信息出错", nano, e);
			throw new FtpException("FTSE2503", nano, e);
		}
		// Runs even when the properties file is absent, so a new object resumes at 0.
		this.filePosition = propPosition;
	}


	/**
	 * 打开文件,准备写，文件不存在时自动创建
	 * @param position 文件位置
	 * @return 实际的文件位置
	 * @throws FtpException 如果文件打开出错
	 */
	public long openForWrite(long position) throws FtpException {
		// Removes any completed file at the real path first, so only the temporary file holds data
		// until finish; a directory there raises FTSE0511.
		deleteFile();

		if (!tmpFile.getParentFile().exists()) {
			tmpFile.getParentFile().mkdirs();
		}

		try {
			tmpWriter = new RandomAccessFile(tmpFile, "rw");
			// Clamps the resume offset to what the temporary file already holds and truncates
			// anything beyond it. For example, asking for 5000 from a 3000-byte file resumes at
			// 3000 and returns 3000.
			position = Math.min(position, tmpWriter.length());
			tmpWriter.setLength(position);
			tmpWriter.seek(position);
			cfgRaf = new RandomAccessFile(cfgFile, "rw");
		} catch (Exception e) {
			log.error("nano:{}#打开文件出错", nano, e);
			throw new FtpException("FTSE0509", nano, e);
		}

		// Marks a download; no local source exists, so the saved modification time is 0.
		propOptType = "GET";
		propLocalFileMTime = 0;

		filePosition = position;
		fileMd5 = null;
		return position;
	}

	/**
	 * 定位到指定位置，准备写
	 * @param position 文件位置
	 * @throws FtpException 文件操作出错
	 */
	public void seekForWrite(long position) throws FtpException {
		// Moves only the temporary file pointer and leaves md5Alg untouched; reMd5ForWrite also
		// rehashes the prefix.
		if (filePosition == position) {
			return;
		}

		try {
			tmpWriter.seek(position);
			filePosition = position;
		} catch (IOException e) {
			throw new FtpException("FTSE0509", nano, e);
		}
	}

	/**
	 * 清空文件内容
	 * @return 文件的新大小
	 * @throws FtpException
	 * @throws IOException
	 */
	public long cleanContentForWrite() throws FtpException, IOException {
		// Both handles must be open, which means openForWrite has run.
		tmpWriter.setLength(0);
		cfgRaf.setLength(0);
		filePosition = 0;
		return 0;
	}


	/**
	 * 打开文件,准备读
	 * @param position
	 * @throws FtpException
	 */
	public void openForRead(long position) throws FtpException {
		try {
			// File size is taken once at open, and read uses it to detect the end.
			fileSize = file.length();
			filePosition = position;
			// A missing file maps to FTSE0502; other I/O errors map to FTSE0509.
			reader = new RandomAccessFile(realFileName, "r");
			reader.length();
			reader.seek(position);

			cfgRaf = new RandomAccessFile(cfgFile, "rw");
		} catch (FileNotFoundException e) {
			throw new FtpException("FTSE0502", nano, e);
		} catch (IOException e) {
			throw new FtpException("FTSE0509", nano, e);
		}

		propOptType = "PUT";
		// Records the source's modification time so that saveFileProperties stores it.
		propLocalFileMTime = file.lastModified();
		fileMd5 = null;
	}

	/**
	 * 文件定位到指定位置，准备读
	 * @param position 读的开始位置
	 * @throws FtpException 定位错误
	 */
	public void seekForRead(long position) throws FtpException {
		if (filePosition == position) {
			return;
		}

		try {
			reader.seek(position);
			filePosition = position;
		} catch (IOException e) {
			throw new FtpException("FTSE0509", nano, e);
		}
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
			// RandomAccessFile.read returns -1 at end of file, which skips the position update.
			readLen = reader.read(buf, offset, len);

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

		// Finalises the digest on a short read or on reaching fileSize. With fileSize 10000 and
		// len 4096, the third read returns 1808 < 4096; with fileSize 8192, the second read brings
		// filePosition to 8192.
		if (readLen < len || filePosition >= fileSize) {
			digestFileMd5();
		}

		return readLen;
	}

	/**
	 * 写数据
	 * @param bytes ：读取的数据
	 * @param len ：数据长度
	 * @throws FtpException
	 * @throws IOException 如果写入是出错
	 */
	public void write(byte[] bytes, int len) throws FtpException, IOException {
		if (log.isTraceEnabled()) {
			log.trace("nano:{}#flowNo:{}#FilePointer:{}", nano, flowNo, tmpWriter.getFilePointer());
		}
		// Writes at the temporary file's current pointer; every written byte also enters the MD5
		// that finish checks.
		tmpWriter.write(bytes, 0, len);
		md5Alg.update(bytes, 0, len);

		//写数据之后，更新文件位置
		filePosition += Math.min(bytes.length, len);
	}

	/**
	 * No-op when nothing exists; a directory raises FTSE0511 and a failed delete raises FTSE0506.
	 */
	public void deleteFile() throws FtpException {
		if (file.exists()) {
			if (!file.isFile()) {
				log.error("nano:{}#{}是目录", nano, file);
				throw new FtpException("FTSE0511", nano);
			}
			if (!file.delete()) {
				log.error("nano:{}#删除文件[{}]出错", nano, file);
				throw new FtpException("FTSE0506", nano);
			}
		}
	}

	/**
	 * 
	 * 删除配置文件和临时文件
	 *
	 * @throws FtpException
	 */
	public void deleteCfgTmp() throws FtpException {
		// Handles the properties file before the temporary file, so a failure on the first leaves
		// the second in place.
		if (cfgFile.exists()) {
			if (!cfgFile.isFile()) {
				log.error("nano:{}#{}是目录", nano, cfgFile);
				throw new FtpException("FTSE0511", nano);
			}
			if (!cfgFile.delete()) {
				log.error("nano:{}#删除配置文件[{}]出错", nano, cfgFile);
				throw new FtpException("FTSE0513", nano);
			}

		}

		if (tmpFile.exists()) {
			if (!tmpFile.isFile()) {
				log.error("nano:{}#{}是目录", nano, tmpFile);
				throw new FtpException("FTSE0511", nano);
			}
			if (!tmpFile.delete()) {
				log.error("nano:{}#删除临时文件[{}]出错", nano, tmpFile);
				throw new FtpException("FTSE0506", nano);
			}
		}

	}

	/**
	 * Changes only the in-memory Properties; extra keys are written out with the standard ones on
	 * the next saveFileProperties.
	 */
	public void putProperties(String key, String value) {
		PropertiesTool.setByNullSafe(fileProperties, key, value);
	}

	public String getProperties(String key) {
		return fileProperties.getProperty(key, null);
	}

	/**
	 * 返回文件最后修改的时间
	 * @return
	 */
	public long lastModified() {
		return file.lastModified();
	}

	/**
	 * 重新做Md5，将文件读写的位置指向position
	 * @param position
	 * @throws IOException
	 */
	public void reMd5ForRead(long position) throws IOException {
		// Needs openForRead. After FileMd5Helper.md5 processes the prefix, the explicit seek and
		// cursor update make reading resume at position wherever the helper left the pointer.
		RandomAccessFile raf = reader;

		FileMd5Helper.md5(raf, position, md5Alg);
		raf.seek(position);
		filePosition = position;
	}

	/**
	 * 重新做Md5，将文件读写的位置指向position
	 * @param position
	 * @throws IOException
	 */
	public void reMd5ForWrite(long position) throws IOException {
		// Same as reMd5ForRead, on the temporary file; needs openForWrite.
		RandomAccessFile raf = tmpWriter;

		FileMd5Helper.md5(raf, position, md5Alg);
		raf.seek(position);
		filePosition = position;
	}

	
	/**
	 * 将临时文件转换为正式文件
	 * @param md5
	 * @throws FtpException
	 */
	public void finish(String md5) throws FtpException {
		// 关闭、删除配置文件
		try {
			// The resume state is discarded before the MD5 check, so a mismatch leaves the
			// temporary file but no properties file.
			cfgRaf.close();
		} catch (IOException e) {
			log.error("nano:{}#flowNo:{}#", nano, flowNo, e);
		}
		FileUtils.deleteQuietly(cfgFile);

		// Releases the temporary file handle before it is renamed.
		close();
		// 检查Md5
		String tmpMd5 = digestFileMd5();
		if (!tmpMd5.equals(md5)) {
			log.error("nano:{}#文件内容MD5校验失败,local={},remote={}", nano, tmpMd5, md5);
			throw new FtpException("FTSE0508", nano);
		}

		// 将tmp文件改为正式文件
		if (!tmpFile.renameTo(file)) {
			log.error("nano:{}#临时文件 [{}] 转换为正式的文件 [{}] 出错.", nano, tmpFile, file);
			throw new FtpException("FTSE0507", nano);
		}
	}

	/**
	 * 关闭文件
	 * @throws FtpException 文件关闭出错
	 */
	public void close() throws FtpException {
		// Each handle is nulled after closing, so a second call does nothing; an exception stops
		// the remaining closes.
		try {
			if (reader != null) {
				reader.close();
				reader = null;
			}

			if (tmpWriter != null) {

				tmpWriter.close();
				tmpWriter = null;
			}

			if (cfgRaf != null) {
				cfgRaf.close();
				cfgRaf = null;
			}
		} catch (Exception e) {
			throw new FtpException("FTSE0505", nano, e);
		}
	}

	/**
	 * 清除与文件有关的配置，仅仅删除配置文件
	 */
	public void clean() {
		// deleteQuietly ignores a missing file and any failure.
		FileUtils.deleteQuietly(cfgFile);
	}
	
	/**
	 * 成功传送完成后，删除原本地文件
	 * 失败不删除
	 * @param report ： 报告
	 * @param deleFlag : 是否删除本地文件
	 */
	public void cleanLocalFile(FtpPutReport report, boolean deleFlag) {
		//上传成功并且要求删除时才删除
		if (report.isSussPutFile() && deleFlag) {
			// Uses the constructor's path; a failed delete is logged but not thrown.
			File file = new File(fileName);
			if (file.exists() && file.isFile()) {
				boolean deleteFlag = file.delete();
				if (deleteFlag) {
					log.info("nano:{}#文件上传完成，删除本地文件成功：{}", nano, fileName);
				} else {
					log.info("nano:{}#文件上传完成，删除本地文件失败：{}", nano, fileName);
				}
			}

		}
	}


	/**
	 * 判断是否需要进行传输安全监测
	 *
	 * @return
	 */
	private String transferSecurityMonitoring() {
		return null;
	}


	
	public String digestFileMd5() {
		// Taken at most once; later calls return the cached string even if more data was fed.
		if (fileMd5 == null || fileMd5.length() == 0) {
			fileMd5 = md5Alg.digestAndString();
		}

		return fileMd5;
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
