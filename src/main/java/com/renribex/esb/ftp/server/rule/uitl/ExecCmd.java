/*
 * Runs external programs and turns a non-zero exit or any text on standard error into an
 * FtpException with code EFS0066. Both exec variants build the argument list by splitting one
 * string on whitespace, discard standard output, read standard error to its end and only then wait
 * for the process. gdzip and zip assemble option strings from ZIPConstant and pass them through
 * the two-argument exec, and readContent does the stream reading for both exec variants.
 */
package com.renribex.esb.ftp.server.rule.uitl;

import com.renribex.esb.ftp.server.error.FtpException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExecCmd {

	private static final Log log = LogFactory.getLog(ExecCmd.class);

	public static void exec(String cmd) throws FtpException {

		// The command is split on runs of whitespace with no quoting, so a path containing spaces
		// becomes several arguments; the first token names the program.
		try {

			// 子进程标准输出不读取，丢弃，以免输出管道写满使子进程阻塞
			Process pro = new ProcessBuilder(cmd.trim().split("\\s+")).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			// 获取子进程错误输出流
			byte[] errData = readContent(pro.getErrorStream());
			// 等着子进程结束
			int exitValue = pro.waitFor();
			// Bytes are decoded with the platform default charset; output made only of whitespace
			// does not count as an error.
			String errStr = new String(errData);
			// 判断是否为空，如果不为空或退出码不为0，说明有错误
			if (exitValue != 0 || !errStr.trim().equals("")) {
				if (log.isErrorEnabled()) {
					log.error(errStr);
				}
				// A failing exit code and warnings on standard error both end here, carrying the
				// error text.
				FtpException fe = new FtpException("EFS0066", errStr);
				throw fe;
			}

		} catch (IOException e) {
			if (log.isErrorEnabled()) {
				log.error(e);
			}
			// I/O failures, including a program that cannot be started, are wrapped with the same
			// code.
			FtpException fe = new FtpException("EFS0066", e);
			throw fe;
		} catch (InterruptedException e) {
			if (log.isErrorEnabled()) {
				log.error(e);
			}
			FtpException fe = new FtpException("EFS0066", e);
			throw fe;
		}

	}

	public static void exec(String cmd, String[] args) throws FtpException {
		try {
			// Joins cmd and args with spaces and splits again, so this behaves like the
			// one-argument exec on the joined string; an empty args array runs cmd alone.
			StringBuffer strbuf = new StringBuffer();
			strbuf.append(cmd);
			for (int i = 0; i < args.length; i++) {
				strbuf.append(" ");
				strbuf.append(args[i]);
			}
			// 子进程标准输出不读取，丢弃，以免输出管道写满使子进程阻塞
			Process pro = new ProcessBuilder(strbuf.toString().trim().split("\\s+")).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			// 获取子进程错误输出流
			byte[] errData = readContent(pro.getErrorStream());

			// 等着子进程结束
			int exitValue = pro.waitFor();

			String errStr = new String(errData);

			// 判断是否为空，如果不为空或退出码不为0，说明有错误
			if (exitValue != 0 || !errStr.trim().equals("")) {
				if (log.isErrorEnabled()) {
					log.error(errStr);
				}
				FtpException fe = new FtpException("EFS0066", errStr);
				throw fe;
			}

		} catch (IOException e) {
			if (log.isErrorEnabled()) {
				log.error(e);
			}
			FtpException fe = new FtpException("EFS0066", e);
			throw fe;
		} catch (InterruptedException e) {
			if (log.isErrorEnabled()) {
				log.error(e);
			}
			FtpException fe = new FtpException("EFS0066", e);
			throw fe;
		}

	}

	/**
	 * GZIP 压缩、解压缩
	 * 
	 * @param zipfilename
	 *            压缩——原文件名、解压缩——原被解压缩包名
	 * @param afterZipFile
	 *            压缩——新文件名、解压缩——新被解压缩包名
	 * @param isZip
	 *            true为压缩，false为解压缩
	 * @throws FtpException
	 */
	public static void gdzip(String zipfilename, String afterZipFile, boolean isZip)
			throws FtpException {
		// Example: gdzip("a.txt", "a.gz", true) runs the GZIP program with arguments -c a.txt
		// a.gz; with false the flag is -d. Names containing spaces are split into separate
		// arguments.
		String args = null;
		if (!isZip) {
			// 解压缩
			args = ZIPConstant.GZIP_UNCOMPRESS;
			String[] cmdargs = (args + " " + zipfilename + " " + afterZipFile).split(" ");
			ExecCmd.exec(ZIPConstant.GZIP, cmdargs);

		} else if (isZip) {
			// 压缩
			args = ZIPConstant.GZIP_COMPRESS;
			String[] cmdargs = (args + " " + zipfilename + " " + afterZipFile).split(" ");
			ExecCmd.exec(ZIPConstant.GZIP, cmdargs);
		}
	}

	/**
	 * ZIP 压缩、解压缩
	 * 
	 * @param zipfilename
	 *            压缩——原文件名、解压缩——原被解压缩文件名
	 * @param afterZipFile
	 *            压缩——新文件名、解压缩——解压目录
	 * @param isZip
	 *            true为压缩，false为解压缩
	 * @throws FtpException
	 */
	public static void zip(String zipfilename, String afterZipFile, boolean isZip)
			throws FtpException {
		// Unpacking runs unzip -o file -d dir; packing runs zip -r afterZipFile zipfilename, so
		// for compression the archive name comes before the source.
		String args = null;
		if (!isZip) {
			// 解压缩
			args = ZIPConstant.UNZIP_UNCOMPRESS;
			String[] cmdargs = ("-o " + zipfilename + " " + args + " " + afterZipFile).split(" ");
			ExecCmd.exec(ZIPConstant.UNZIP, cmdargs);

		} else if (isZip) {
			// 压缩
			args = ZIPConstant.ZIP_COMPRESS;
			String[] cmdargs = (args + " " + afterZipFile + " " + zipfilename).split(" ");

			ExecCmd.exec(ZIPConstant.ZIP, cmdargs);
		}
	}

	/**
	 * <p>
	 * TODO 读取数据
	 * </p>
	 * 
	 * @param is
	 * @return
	 * @throws IOException
	 */
	private static byte[] readContent(InputStream is) throws IOException {

		// Reads to end of stream in 1 KB chunks, so the process's standard error is fully drained
		// before exec calls waitFor.
		byte[] retData = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int availableLength = 0;
		try {
			while ((availableLength = is.read(buffer)) != -1) {
				baos.write(buffer, 0, availableLength);
			}

			retData = baos.toByteArray();
		} finally {
			if (baos != null) {
				baos.close();
			}
		}

		return retData;
	}

}
