/*
 * 替身：ftp2 客户端（com.renribex.esb.ftp2.client）所连的 ftp2 文件服务器（该服务器不在本代码树中）。
 * 经公共的 FtpConnector 讲报文标志协议：
 *   名字节点（name.port）：001/002 应答 serverAddr 为本节点的数据节点地址；
 *   数据节点（data.port）：101/102 登录（uid/passwd 取自配置，或为按本 SA 节点 SA 加密的 uid），
 *   下发会话 DES 密钥、pieceNum，续传时还给出已收到的部分；
 *   201/202 分片，205/206 大文件流，301 一次交互传完的小文件；
 *   501 广播（esc 客户端的 FtpBroadcastbyNode）：把本节点上的一个文件复制为广播的目标文件名。
 *   sessionMD5=true 且无内容的 201 报文头为空目录：建此目录。
 * 文件真实存放在 "root" 下（远程名 /a/b 对应 root/a/b）；上传先写入 <name>.tmp，
 * 最后一片时校验其 MD5，然后改为 <name>。
 * 启动：java ... ftp2.standin.Ftp2StandInServer <config.properties>（见 stubs/ftp2-server.properties）
 */
package ftp2.standin;

import com.renribex.esb.ftp.common.error.FtpErrCode;
import com.renribex.esb.ftp.common.error.FtpException;
import com.renribex.esb.ftp.common.helper.SAHelper;
import com.renribex.esb.ftp.common.msg.FileMsgBean;
import com.renribex.esb.ftp.common.scrt.Des;
import com.renribex.esb.ftp.common.scrt.ScrtUtil;
import com.renribex.esb.ftp.common.socket.FtpConnector;
import com.renribex.esb.ftp.utils.MD5Util;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Ftp2StandInServer {

	private static final Logger log = LoggerFactory.getLogger(Ftp2StandInServer.class);

	private final Properties cfg;
	private final File root;
	private final int pieceNum;
	private final String saNode;
	private ServerSocket nameSocket;
	private ServerSocket dataSocket;
	private final Set<Socket> open = ConcurrentHashMap.newKeySet();

	public Ftp2StandInServer(Properties cfg) {
		this.cfg = cfg;
		this.root = new File(cfg.getProperty("root", "target/ftp2-store"));
		this.pieceNum = Integer.parseInt(cfg.getProperty("pieceNum", "15360"));
		this.saNode = cfg.getProperty("sa.node");
	}

	public static void main(String[] args) throws IOException {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(args[0])) {
			p.load(in);
		}
		Ftp2StandInServer s = new Ftp2StandInServer(p);
		s.start();
		System.out.println("ftp2文件服务器替身已启动，名字节点 127.0.0.1:" + s.getNamePort()
				+ "，数据节点 127.0.0.1:" + s.getDataPort() + "，存储目录 " + s.root.getAbsolutePath());
	}

	public void start() throws IOException {
		root.mkdirs();
		nameSocket = new ServerSocket(Integer.parseInt(cfg.getProperty("name.port", "0")));
		dataSocket = new ServerSocket(Integer.parseInt(cfg.getProperty("data.port", "0")));
		accept(nameSocket);
		accept(dataSocket);
	}

	public int getNamePort() {
		return nameSocket.getLocalPort();
	}

	public int getDataPort() {
		return dataSocket.getLocalPort();
	}

	/** 停止监听并断开所有连接 */
	public void stop() throws IOException {
		nameSocket.close();
		dataSocket.close();
		for (Socket s : open) {
			s.close();
		}
	}

	/** 只停数据节点，名字节点仍应答001/002(节点故障切换时用) */
	public void stopDataNode() throws IOException {
		dataSocket.close();
	}

	/** 空目录上传(sessionMD5=true，无分片内容)：建目录 */
	private void mkdir(FtpConnector conn, FileMsgBean bean) throws FtpException {
		File d = file(bean.getFileName());
		if (!d.isDirectory() && !d.mkdirs()) {
			bean.setErrCode("FTSE0524");
			bean.setFileRetMsg("无法创建目录：" + bean.getFileName());
		}
		conn.writeHead(bean);
	}

	private void accept(final ServerSocket ss) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (!ss.isClosed()) {
					try {
						final Socket s = ss.accept();
						open.add(s);
						new Thread(new Runnable() {
							@Override
							public void run() {
								serve(s);
							}
						}).start();
					} catch (IOException e) {
						log.debug("接收连接结束：{}", e.toString());
					}
				}
			}
		}).start();
	}

	/** 一个连接的会话 */
	private void serve(Socket s) {
		Session ss = new Session();
		try {
			FtpConnector conn = new FtpConnector(s);
			FileMsgBean bean = new FileMsgBean();
			while (true) {
				conn.readHead(bean);
				bean.setErrCode(null);
				dispatch(conn, bean, ss);
			}
		} catch (FtpException e) {
			if (!(e.getCause() instanceof EOFException)) {
				log.info("连接结束：{} {}", e.getCode(), String.valueOf(e.getCause()));
			}
		} catch (Exception e) {
			log.error("替身服务器出错", e);
		} finally {
			open.remove(s);
			try {
				s.close();
			} catch (IOException e) {
				log.debug("关闭连接出错", e);
			}
		}
	}

	private static class Session {
		boolean auth;
		boolean receiving;
		boolean sa;
		String saPeer;
		byte[] desKey;
	}

	private void dispatch(FtpConnector conn, FileMsgBean bean, Session ss) throws Exception {
		String flag = bean.getFileMsgFlag();
		switch (flag) {
		case "001":
		case "002":
			bean.setServerAddr("127.0.0.1:" + getDataPort());
			conn.writeHead(bean);
			break;
		case "101":
		case "102":
			login(bean, ss);
			if (ss.auth) {
				File f = file(bean.getFileName());
				File tmp = new File(f.getPath() + ".tmp");
				if ("101".equals(flag) && bean.getLastRemoteFileName() != null && tmp.isFile()) {
					bean.setRemoteFileSize(tmp.length());
					bean.setFileIndex((int) (tmp.length() / pieceNum));
				} else {
					bean.setRemoteFileSize(0L);
					bean.setFileIndex(0);
				}
				bean.setFileExists(f.isFile());
				if ("102".equals(flag)) {
					bean.setFileSize(f.length());
				}
			}
			conn.writeHead(bean);
			break;
		case "201":
			checkAuth(ss);
			if ("true".equals(bean.getSessionMD5())) {
				mkdir(conn, bean);
				break;
			}
			if (!ss.receiving) {
				log.info("上传 {} 从偏移 {} 开始（第 {} 片）", bean.getFileName(), bean.getOffset(), bean.getFileIndex());
			}
			ss.receiving = !bean.isLastPiece();
			readCont(conn, bean, ss, false);
			writePiece(bean, bean.getOffset(), bean.getOffset() == 0);
			if (bean.isLastPiece()) {
				finishUpload(bean, ss, true);
			}
			conn.writeHead(bean);
			break;
		case "202":
			checkAuth(ss);
			sendPiece(conn, bean, ss, false);
			break;
		case "205":
			checkAuth(ss);
			long pos = bean.getOffset();
			do {
				readCont(conn, bean, ss, true);
				writePiece(bean, pos, pos == bean.getOffset());
				pos += bean.getFileCont().length;
			} while (!bean.isLastPiece());
			finishUpload(bean, ss, bean.isMd5Fin());
			conn.writeHead(bean);
			break;
		case "206":
			checkAuth(ss);
			do {
				sendPiece(conn, bean, ss, true);
			} while (!bean.isLastPiece());
			conn.readHead(new FileMsgBean());
			break;
		case "301":
			conn.readCont(bean);
			login(bean, ss);
			if (ss.auth) {
				writePiece(bean, 0, true);
				finishUpload(bean, ss, true);
			}
			if (bean.getErrCode() != null) {
				bean.setFileName(null);
			}
			conn.writeHead(bean);
			conn.readAck();
			break;
		case "501":
			broadcast(bean);
			conn.writeHead(bean);
			break;
		default:
			bean.setErrCode("FTSE0530");
			bean.setFileRetMsg("不支持的报文标志：" + flag);
			conn.writeHead(bean);
		}
	}

	private void login(FileMsgBean bean, Session ss) {
		String pw = cfg.getProperty("user." + bean.getUid());
		ss.auth = pw != null && pw.equals(bean.getPasswd());
		ss.sa = false;
		if (!ss.auth && pw != null && bean.getSaNodeId() != null && saNode != null) {
			try {
				byte[] uid = SAHelper.decryptC(bean.getPasswd().getBytes(StandardCharsets.US_ASCII), saNode, bean.getSaNodeId());
				ss.auth = ss.sa = bean.getUid().equals(new String(uid, StandardCharsets.UTF_8));
				ss.saPeer = bean.getSaNodeId();
			} catch (Exception e) {
				log.info("SA登录失败：{}", e.toString());
			}
		}
		bean.setAuthFlag(ss.auth);
		if (!ss.auth) {
			bean.setErrCode(FtpErrCode.AuthUserFailed);
			bean.setFileRetMsg("用户名或密码错误：" + bean.getUid());
			return;
		}
		ss.desKey = ScrtUtil.getDesKey();
		bean.setDesKey(ss.desKey);
		bean.setNano(String.valueOf(System.nanoTime()));
		bean.setPieceNum(pieceNum);
		bean.setFileName(normalize(bean.getFileName()));
	}

	/** 501 广播：口令为 MD5 摘要；源文件（clientFileName）须在本节点上，复制为目标文件（fileName）后应答其文件名 */
	private void broadcast(FileMsgBean bean) throws IOException {
		String pw = cfg.getProperty("user." + bean.getUid());
		File src = bean.getClientFileName() == null ? null : file(bean.getClientFileName());
		if (pw == null || !MD5Util.md5(pw).equals(bean.getPasswd())) {
			bean.setErrCode(FtpErrCode.AuthUserFailed);
			bean.setFileRetMsg("用户名或密码错误：" + bean.getUid());
		} else if (src == null || !src.isFile() || bean.getFileName() == null) {
			bean.setErrCode(FtpErrCode.FileNotFoundError);
			bean.setFileRetMsg("广播源文件不存在：" + bean.getClientFileName());
		} else {
			File dest = file(bean.getFileName());
			dest.getAbsoluteFile().getParentFile().mkdirs();
			Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
			log.info("广播 {}：{} 复制为 {}", bean.getCastId(), src, dest);
			bean.setFileName(normalize(bean.getFileName()));
			bean.setErrCode("000000");
		}
	}

	private void checkAuth(Session ss) throws FtpException {
		if (!ss.auth) {
			throw new FtpException(FtpErrCode.AuthUserFailed, "未登录");
		}
	}

	private static String normalize(String name) {
		return name == null || name.startsWith("/") ? name : "/" + name;
	}

	private File file(String name) {
		return new File(root, normalize(name).substring(1));
	}

	private void readCont(FtpConnector conn, FileMsgBean bean, Session ss, boolean large) throws FtpException {
		if (large && ss.sa) {
			conn.readLargeContSA(bean, false, saNode, ss.saPeer);
		} else if (large) {
			conn.readLargeCont(bean);
		} else if (ss.sa) {
			conn.readContSA(bean, false, saNode, ss.saPeer);
		} else {
			conn.readCont(bean);
		}
	}

	private void writePiece(FileMsgBean bean, long offset, boolean fresh) throws IOException {
		File tmp = new File(file(bean.getFileName()).getPath() + ".tmp");
		tmp.getParentFile().mkdirs();
		try (RandomAccessFile raf = new RandomAccessFile(tmp, "rw")) {
			if (fresh) {
				raf.setLength(offset);
			}
			raf.seek(offset);
			raf.write(bean.getFileCont());
		}
	}

	/** 校验MD5(或无MD5时的文件大小)后把临时文件改为正式文件 */
	private void finishUpload(FileMsgBean bean, Session ss, boolean withMd5) throws Exception {
		File f = file(bean.getFileName());
		File tmp = new File(f.getPath() + ".tmp");
		boolean ok;
		if (withMd5) {
			String md5 = "301".equals(bean.getFileMsgFlag()) ? bean.getMd5() : decryptMd5(bean.getMd5(), ss);
			ok = md5 != null && md5.equalsIgnoreCase(MD5Util.md5(tmp));
		} else {
			ok = bean.isZipFlag() || tmp.length() == bean.getFileSize();
		}
		if (!ok) {
			log.warn("上传校验失败：{}", f);
			bean.setErrCode(FtpErrCode.FileCheckError);
			bean.setFileRetMsg("文件MD5校验失败：" + bean.getFileName());
			return;
		}
		Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		log.info("已保存 {}（{} 字节）", f, f.length());
	}

	private String decryptMd5(String md5, Session ss) throws Exception {
		if (md5 == null) {
			return null;
		}
		byte[] plain = ss.sa ? SAHelper.decryptC(md5.getBytes(StandardCharsets.US_ASCII), saNode, ss.saPeer)
				: Des.decrypt3DES(ScrtUtil.decodeBase64(md5), ScrtUtil.to3DesKey(ss.desKey));
		return new String(plain, StandardCharsets.US_ASCII);
	}

	private String encryptMd5(String md5, Session ss) throws Exception {
		byte[] b = md5.getBytes(StandardCharsets.US_ASCII);
		return ss.sa ? new String(SAHelper.encryptC(b, saNode, ss.saPeer), StandardCharsets.US_ASCII)
				: ScrtUtil.encodeBase64(Des.encrypt3DES(b, ScrtUtil.to3DesKey(ss.desKey)));
	}

	/** 从 bean.offset 读一片发送，offset 前移；最后一片带加密的MD5 */
	private void sendPiece(FtpConnector conn, FileMsgBean bean, Session ss, boolean large) throws Exception {
		File f = file(bean.getFileName());
		if (!f.isFile()) {
			bean.setErrCode(FtpErrCode.FileNotFoundError);
			bean.setFileRetMsg("文件不存在：" + bean.getFileName());
			bean.setLastPiece(true);
			conn.writeHead(bean);
			return;
		}
		try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
			long off = bean.getOffset();
			byte[] cont = new byte[(int) Math.max(0, Math.min(pieceNum, raf.length() - off))];
			raf.seek(off);
			raf.readFully(cont);
			bean.setFileCont(cont);
			bean.setOffset(off + cont.length);
			bean.setLastPiece(off + cont.length >= raf.length());
			bean.setMd5(bean.isLastPiece() ? encryptMd5(MD5Util.md5(f), ss) : null);
			bean.setMd5Fin(bean.isLastPiece());
			bean.setFileSizeCompare(raf.length());
		}
		if (large && ss.sa) {
			conn.writeLargeContSA(bean, false, saNode, ss.saPeer);
		} else if (large) {
			conn.writeLargeFileContent(bean);
		} else {
			conn.writeHead(bean);
			if (ss.sa) {
				conn.writeContSA(bean, false, saNode, ss.saPeer);
			} else {
				conn.writeCont(bean);
			}
		}
	}
}
