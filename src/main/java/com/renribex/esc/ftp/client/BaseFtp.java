/*
 * Shared base for client transfer classes. It lazily creates a thread pool for asynchronous
 * transfers, reads one reply DTO and turns server errors into FtpException, and compresses by
 * named mode through Compressor. Subclasses such as FtpNodeListGet copy the byClient flag into
 * their requests.
 */
package com.renribex.esc.ftp.client;

import com.renribex.esb.ftp.common.compress.Compressor;
import com.renribex.esb.ftp.common.error.FtpException;
import com.renribex.esc.ftp.comm.constant.SysConst;
import com.renribex.esc.ftp.comm.dto.BaseDto;
import com.renribex.esc.ftp.comm.dto.ExceptionDto;
import com.renribex.esc.ftp.comm.helper.DtoStreamChunkHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 客户端传输基类：异步线程池、读应答并检查、按压缩方式压缩/解压
 */
public abstract class BaseFtp {

	private static final Logger log = LoggerFactory.getLogger(BaseFtp.class);

	/**异步传输线程池（所有传输对象共用，按首次配置的 client.asyncpool 大小创建）*/
	protected static ExecutorService pool;

	/**是否以客户端方式调用*/
	protected boolean byClient;

	/**
	 * 初始化异步传输线程池
	 * @param size 线程数（client.asyncpool）
	 */
	protected static synchronized void initThreadPool(int size) {
		// The first call fixes the pool size for the whole process. Later sizes are ignored, and a
		// size below 1 becomes 1.
		if (pool != null) {
			return;
		}
		int n = Math.max(size, 1);
		// The unbounded queue makes tasks beyond n wait instead of being rejected.
		ThreadPoolExecutor executor = new ThreadPoolExecutor(n, n, 10L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		// 空闲线程超时退出，不阻止进程结束
		executor.allowCoreThreadTimeOut(true);
		pool = executor;
		log.debug("异步传输线程池初始化#线程数:{}", n);
	}

	/**
	 * 读取一个应答 DTO 并检查：异常应答转为 FtpException，类型不符时报错
	 * @param socket 连接（设置读超时）
	 * @param in 输入流
	 * @param clazz 期望的 DTO 类型
	 */
	protected <T extends BaseDto> T readDtoAndCheck(Socket socket, InputStream in, Class<T> clazz) throws IOException, FtpException {
		// The read timeout is the interval multiplied by the retry count, and it is set again on
		// each read.
		socket.setSoTimeout(SysConst.DefSoTimeOutInterval * SysConst.DefSoTimeOutRetryCount);
		BaseDto dto = DtoStreamChunkHelper.readDto(in);
		if (dto instanceof ExceptionDto) {
			ExceptionDto ex = (ExceptionDto) dto;
			log.debug("nano:{}#服务端返回错误#errCode:{},errMsg:{}", ex.getNano(), ex.getErrCode(), ex.getErrMsg());
			// Keeps the server's own error code and nano, so callers see the remote cause.
			throw new FtpException(ex.getErrCode(), ex.getNano(), ex.getErrMsg());
		}
		// Any other DTO type, such as a NodeListRspDto when an InitDto was expected, fails with
		// FTSE0004.
		if (!clazz.isInstance(dto)) {
			throw new FtpException("FTSE0004", dto.getNano(), "应答类型错误#期望:" + clazz.getSimpleName() + ",实际:" + dto.getChunkType());
		}
		return clazz.cast(dto);
	}

	/**
	 * 按压缩方式压缩
	 * @param src 原始数据
	 * @param compressMode "gzip" 或 "snappy"
	 */
	protected byte[] compress(byte[] src, String compressMode) throws FtpException {
		try {
			return compressor(compressMode).compress(src);
		} catch (FtpException e) {
			// FtpException passes through unchanged, so an unsupported mode still reports
			// FTSE0530; other failures become FTSE0509.
			throw e;
		} catch (Exception e) {
			throw new FtpException("FTSE0509", e);
		}
	}

	/**
	 * 按压缩方式解压
	 * @param src 压缩数据
	 * @param compressMode "gzip" 或 "snappy"
	 */
	protected byte[] decompress(byte[] src, String compressMode) throws FtpException {
		try {
			return compressor(compressMode).decompress(src);
		} catch (FtpException e) {
			throw e;
		} catch (Exception e) {
			throw new FtpException("FTSE0509", e);
		}
	}

	private Compressor compressor(String compressMode) throws FtpException {
		// A null compressor means the mode is unsupported, which raises FTSE0530.
		Compressor compressor = Compressor.forMode(compressMode);
		if (compressor == null) {
			throw new FtpException("FTSE0530", "不支持的压缩方式#" + compressMode);
		}
		return compressor;
	}

	public boolean isByClient() {
		return byClient;
	}

	public void setByClient(boolean byClient) {
		this.byClient = byClient;
	}
}
