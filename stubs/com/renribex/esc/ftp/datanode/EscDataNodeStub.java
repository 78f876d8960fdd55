/*
 * 代替：esc 数据节点（esc 客户端 com.renribex.esc.ftp.client 的服务端，不在本代码树中）。
 * 讲同一分包/DTO 协议：每个连接先发 InitDto(nano, seq)，再按请求的分包类型交给注册的处理器；
 * 文件真实存放在存储目录 root 下（上传临时文件在 root/.dcfstmp/）。
 * 启动：java ... com.renribex.esc.ftp.datanode.EscDataNodeStub [配置文件]
 */
package com.renribex.esc.ftp.datanode;

import com.renribex.esb.ftp.common.error.FtpException;
import com.renribex.esc.ftp.comm.chunk.ChunkType;
import com.renribex.esc.ftp.comm.constant.SysCfg;
import com.renribex.esc.ftp.comm.dto.BaseAuthRspDto;
import com.renribex.esc.ftp.comm.dto.BaseDto;
import com.renribex.esc.ftp.comm.dto.ExceptionDto;
import com.renribex.esc.ftp.comm.dto.InitDto;
import com.renribex.esc.ftp.comm.helper.DtoStreamChunkHelper;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * esc 数据节点替身。
 * <pre>
 * 配置项：port（0 为任选空闲端口）、root（存储目录）、user.&lt;uid&gt;=口令、pieceNum、sleepTime、
 *        nodesInfo / nodelist.version / vsysmap（推送给客户端的节点列表）
 * </pre>
 * 新的请求类型：写一个 DtoHandler，在构造函数中 register(ChunkType.Xxx, handler)。
 */
public class EscDataNodeStub {

	private static final Logger log = LoggerFactory.getLogger(EscDataNodeStub.class);

	private final Properties conf;
	private final File root;
	private final Map<ChunkType, DtoHandler> handlers = new ConcurrentHashMap<ChunkType, DtoHandler>();
	private final AtomicLong nanoSeq = new AtomicLong(System.nanoTime());
	private final SecureRandom random = new SecureRandom();
	private ServerSocket serverSocket;

	public EscDataNodeStub(Properties conf) {
		this.conf = conf;
		this.root = new File(conf.getProperty("root", "target/esc-datanode")).getAbsoluteFile();
		FileUploadHandler upload = new FileUploadHandler();
		register(ChunkType.FileUploadAuthReq, upload);
		register(ChunkType.FileUploadDataReq, upload);
		FileDownloadHandler download = new FileDownloadHandler();
		register(ChunkType.FileDownloadAuthReq, download);
		register(ChunkType.FileDownloadDataReq, download);
		register(ChunkType.NodeListReq, new NodeListHandler());
		FileDownloadDirHandler downloadDir = new FileDownloadDirHandler();
		register(ChunkType.FileDownloadDirAuthReq, downloadDir);
		register(ChunkType.FileDownloadDirDataReq, downloadDir);
		FileListHandler list = new FileListHandler();
		register(ChunkType.FileListAuthReq, list);
		register(ChunkType.FileListReq, list);
		register(ChunkType.FileListReqNum, list);
	}

	/**
	 * 注册一种请求的处理器
	 */
	public void register(ChunkType type, DtoHandler handler) {
		handlers.put(type, handler);
	}

	/**
	 * 绑定端口并开始接收连接
	 * @return 实际端口
	 */
	public int start() throws IOException {
		root.mkdirs();
		int port = Integer.parseInt(conf.getProperty("port", "0"));
		serverSocket = new ServerSocket(port, 50, InetAddress.getByName(conf.getProperty("host", "127.0.0.1")));
		Thread acceptor = new Thread(new Runnable() {
			@Override
			public void run() {
				acceptLoop();
			}
		}, "esc-datanode-" + serverSocket.getLocalPort());
		acceptor.setDaemon(true);
		acceptor.start();
		log.info("esc数据节点替身已启动#端口:{}#存储目录:{}", serverSocket.getLocalPort(), root);
		return serverSocket.getLocalPort();
	}

	public void stop() {
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (IOException e) {
			log.debug("关闭监听出错", e);
		}
	}

	private void acceptLoop() {
		while (!serverSocket.isClosed()) {
			try {
				final Socket socket = serverSocket.accept();
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						serve(socket);
					}
				}, "esc-datanode-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (!serverSocket.isClosed()) {
					log.warn("接收连接出错", e);
				}
			}
		}
	}

	/**
	 * 一个连接：发送 InitDto，然后逐个处理请求直到连接关闭或会话结束
	 */
	private void serve(Socket socket) {
		try (Socket s = socket) {
			InitDto init = new InitDto();
			EscSession session = new EscSession(this, s, nanoSeq.incrementAndGet(), Long.toHexString(random.nextLong()));
			init.setSeq(session.getSeq());
			session.send(init);
			while (!session.isClosed()) {
				BaseDto req;
				try {
					req = DtoStreamChunkHelper.readDto(session.getIn());
				} catch (EOFException e) {
					break;
				}
				DtoHandler handler = handlers.get(req.getChunkType());
				try {
					if (handler == null) {
						throw new FtpException("FTSE0004", session.getNano(), "不支持的请求类型#" + req.getChunkType());
					}
					handler.handle(session, req);
				} catch (FtpException e) {
					log.info("nano:{}#请求处理失败#errCode:{},errMsg:{}", session.getNano(), e.getCode(), e.getMessage());
					session.send(new ExceptionDto(e.getCode(), session.getNano(), e.getMessage()));
				}
			}
			FileUploadHandler.release(session);
		} catch (Exception e) {
			log.debug("连接处理结束", e);
		}
	}

	/**
	 * 客户端给出的远程文件名在存储目录中的文件；文件名为空时报错（FTSE0502）
	 */
	File resolve(String remoteName, long nano) throws FtpException {
		if (remoteName == null || remoteName.trim().isEmpty()) {
			throw new FtpException("FTSE0502", nano, "远程文件名为空");
		}
		try {
			return new File(root, remoteName).getCanonicalFile();
		} catch (IOException e) {
			throw new FtpException("FTSE0509", nano, e);
		}
	}

	/**
	 * 客户端节点列表版本与本节点不同时，在认证应答中推送节点列表
	 */
	void fillNodeList(String clientNodelistVersion, BaseAuthRspDto rsp) {
		String version = conf.getProperty("nodelist.version");
		String nodesInfo = conf.getProperty("nodesInfo");
		if (nodesInfo != null && !nodesInfo.isEmpty() && (version == null || !version.equals(clientNodelistVersion))) {
			rsp.setNodeList(nodesInfo);
			rsp.setServerNodelistVersion(version);
			rsp.setVsysmap(conf.getProperty("vsysmap"));
		}
	}

	String getPassword(String uid) {
		return conf.getProperty("user." + uid);
	}

	public File getRoot() {
		return root;
	}

	public Properties getConf() {
		return conf;
	}

	int getPieceNum() {
		return Integer.parseInt(conf.getProperty("pieceNum", String.valueOf(SysCfg.defPieceNum)));
	}

	int getSleepTime() {
		return Integer.parseInt(conf.getProperty("sleepTime", "0"));
	}

	public static void main(String[] args) throws Exception {
		Properties conf = new Properties();
		if (args.length > 0) {
			try (Reader r = new InputStreamReader(new FileInputStream(args[0]), StandardCharsets.UTF_8)) {
				conf.load(r);
			}
		}
		int port = new EscDataNodeStub(conf).start();
		System.out.println("esc数据节点替身已启动 127.0.0.1:" + port);
		Thread.currentThread().join();
	}
}
