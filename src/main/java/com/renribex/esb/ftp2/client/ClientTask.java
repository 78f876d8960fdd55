/*
 * Runs one file transfer as a Runnable: run logs a start timestamp, sends the file through FtpPut
 * in doFtp, logs the end time and elapsed milliseconds, then archives the file with doBak. doBak
 * runs only when doFtp threw no FtpException. doBak copies the file into the directory named by
 * the bakDir property using NIO channels, and deletes the source only if that copy raised no
 * IOException. The tranCode property selects the transfer code handed to FtpPut.
 */
package com.renribex.esb.ftp2.client;

import com.renribex.esb.ftp.common.error.FtpException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 单个任务执行器类,执行文件传输,成功后执行归档任务.
 */
public class ClientTask implements Runnable {

	private static final Logger log = LoggerFactory.getLogger(ClientTask.class);
	
	private static final String TRAN_CODE = "tranCode";
	
	private static final String BAK_DIR = "bakDir";
	
	/**
	 * Each task builds its own SimpleDateFormat in the constructor, so tasks running on different
	 * threads never share this non-thread-safe formatter.
	 */
	private SimpleDateFormat format = null;
	
	private File file = null;
	
	private Properties conf = null;
	
	public ClientTask(File f, Properties conf) {
		this.file = f;
		this.format = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		this.conf = conf;
	}
	
	@Override
	public void run() {
		long t1 = System.currentTimeMillis();
		log.info(new StringBuilder("开始文件传输,").append(format.format(new Date(t1))).toString());
		try {
			this.doFtp(file);
		} catch (FtpException e) {
			log.error("文件传输失败", e);
			// Returning here skips doBak, so a file that failed to transfer stays where it is; the
			// finally block still logs the end time.
			return;
		} finally {
			long t2 = System.currentTimeMillis();
			log.info(new StringBuilder("文件传输结束,").append(format.format(new Date(t2))).append(",耗时:").append(t2-t1).toString());
		}
		this.doBak();
	}

	/**
	 * 文件传输处理
	 * @param file
	 * @throws FtpException
	 */
	public void doFtp(File file) throws FtpException {
		String filenameL = file.getAbsolutePath();
		String filenameR = file.getName();
		FtpClientConfig config = FtpClientConfig.getInstance();
		String tranCode = conf.getProperty(TRAN_CODE);
		FtpPut put = new FtpPut(filenameL, filenameR, tranCode, 0, config);
		// The code is already passed to the constructor; the setter is applied again only for a
		// non-null, non-empty value.
		if (tranCode!=null && !tranCode.isEmpty()) {
			put.setTranCode(tranCode);
		}
		log.info(new StringBuilder("set tranCode:").append(tranCode).toString());
		put.doPutFile();
	}

	
	/**
	 * 文件归档处理,使用java nio进行归档,复制成功后删除源文件
	 */
	public void doBak() {
		String bakDir = this.conf.getProperty(BAK_DIR);
		if (file==null || !file.exists()) {
			return;
		}
		//java nio copy
		RandomAccessFile src=null, dest=null;
		FileChannel srcChannel=null, destChannel=null;
		ByteBuffer buffer=null;
		boolean copied = true;
		try {
			dest = new RandomAccessFile(new StringBuilder(String.valueOf(bakDir)).append("/").append(file.getName()).toString(), "rw");
			// The target is truncated first so that an older, longer archive with the same name
			// leaves no trailing bytes.
			dest.setLength(0);
			src = new RandomAccessFile(file.getAbsolutePath(), "rw");
			srcChannel = src.getChannel();
			destChannel = dest.getChannel();
			buffer = ByteBuffer.allocate(1024 * 100);
			buffer.clear();
			// Each pass fills the 100 KB buffer, flips it to expose the read bytes, writes them,
			// and compacts it to keep any unwritten bytes at the front; the loop ends when read
			// returns -1 at end of file.
			while (srcChannel.read(buffer) >= 0) {
				buffer.flip();
				destChannel.write(buffer);
				buffer.compact();
			}
		} catch (IOException e) {
			log.error("文件归档失败:", e);
			copied = false;
		} finally {
			try {
				if (src != null) {
					src.close();
				}
				if (dest != null) {
					dest.close();
				}
				if (srcChannel != null) {
					srcChannel.close();
				}
				if (destChannel != null) {
					destChannel.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Deletion follows only an IOException-free copy; its boolean result is logged, not acted
		// on.
		if (copied==true) {
			boolean deleted = this.file.delete();
			log.info(new StringBuilder("Delete file:").append(String.valueOf(deleted)).append(":").append(this.file.getName()).toString());;
		}
	}

}
