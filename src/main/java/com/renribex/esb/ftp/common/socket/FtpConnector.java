/*
 * Frames every exchange on one TCP socket as a 4-byte length plus a body, building header, content
 * and large-file frames over readFrame and writeFrame. Writes go into a buffered stream and leave
 * the socket only on flush, which each public write method performs last; writeHeadAndContent
 * relies on this to send two frames in one flush. Reads fill or overwrite fields of the caller's
 * FileMsgBean. crypt chooses plain bytes, session-key 3DES or SA encryption from the bean and the
 * arguments.
 */
package com.renribex.esb.ftp.common.socket;

import com.renribex.esb.ftp.common.error.FtpErrCode;
import com.renribex.esb.ftp.common.error.FtpException;
import com.renribex.esb.ftp.common.helper.SAHelper;
import com.renribex.esb.ftp.common.msg.FileMsgBean;
import com.renribex.esb.ftp.common.scrt.Des;
import com.renribex.esb.ftp.common.scrt.ScrtUtil;
import com.renribex.esb.ftp.utils.GsonUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * 文件传输通讯连接，客户端与服务端共用（服务端的 FtpConnector 继承本类）。
 * <p>报文格式：每个报文都是 int 长度(4字节,高位在前) + 报文体。</p>
 * <ul>
 * <li>报文头 writeHead(bean)/readHead(bean)：UTF-8 JSON，内容为 FileMsgBean 的全部非 transient 字段；
 *     读入时用收到的值整体覆盖 bean 的这些字段（fileCont、clientIp 不变）。</li>
 * <li>204 改名请求：GBK 文本 "204" + 原文件名(补空格到100字符) + 新文件名(补空格到100字符) + 6个字符；
 *     readHead 读入为 fileMsgFlag=204、fileName=原文件名、clientFileName=新文件名、tranCode=最后6个字符。</li>
 * <li>改名式应答 writeHead(bean, true)：UTF-8 文本 "fileMsgFlag|fileRetMsg"（无信息时只有 fileMsgFlag）；
 *     readHead 读到这种报文时设置 fileMsgFlag 与 fileRetMsg。</li>
 * <li>内容 writeCont/readCont：报文体为分片字节 fileCont；scrtFlag 为真时以会话密钥 desKey(重复成24字节)做
 *     3DES 加密；SA 方式(…SA 方法)以密码服务平台的节点密钥加密。</li>
 * <li>大文件流(205/206)：报文头只在流前发送一次，之后每片一个报文，报文体为
 *     1字节标志(bit0 最后分片, bit1 MD5已算完) + writeUTF(md5,无则"") + long fileSizeCompare + 分片字节(加密同上)。</li>
 * <li>小文件(301) writeHeadAndContent：报文头与内容两个报文一次发出；收到应答后客户端发确认 writeAck（长度为0的报文）。</li>
 * </ul>
 * 通讯出错抛出 FtpException(FtpErrCode.SocketIOError)，原始 IOException（连接结束时为 EOFException）为其 cause。
 */
public class FtpConnector {

	private static final Charset GBK = Charset.forName("GBK");

	private final Socket socket;

	private final DataInputStream in;

	private final DataOutputStream out;

	/** 客户端：连接 ip:port */
	public FtpConnector(String ip, int port) throws FtpException {
		// A failed connect already surfaces as SocketConnectError from connect, before the other
		// constructor sets up the streams.
		this(connect(ip, port));
	}

	/** 服务端：使用已接受的连接 */
	public FtpConnector(Socket socket) throws FtpException {
		this.socket = socket;
		try {
			// 报文头与分片分别写出，关闭 Nagle 以免每片等待延迟确认
			socket.setTcpNoDelay(true);
			in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		} catch (IOException e) {
			// The socket is closed when stream setup fails, because no FtpConnector will exist to
			// close it.
			IOUtils.closeQuietly(socket);
			throw new FtpException(FtpErrCode.SocketConnectError, e);
		}
	}

	private static Socket connect(String ip, int port) throws FtpException {
		try {
			return new Socket(ip, port);
		} catch (IOException e) {
			throw new FtpException(FtpErrCode.SocketConnectError, e);
		}
	}

	public Socket getSocket() {
		return socket;
	}

	public void setTcpNoDelay(boolean on) throws FtpException {
		try {
			socket.setTcpNoDelay(on);
		} catch (IOException e) {
			throw new FtpException(FtpErrCode.SocketIOError, e);
		}
	}

	public void close() throws FtpException {
		try {
			// Closing the socket also closes the streams built on it.
			socket.close();
		} catch (IOException e) {
			throw new FtpException(FtpErrCode.SocketCloseError, e);
		}
	}

	// 报文头

	/** 读一个报文头，覆盖 bean 的报文头字段 */
	public void readHead(FileMsgBean bean) throws FtpException {
		byte[] body = readFrame();
		// The first byte picks the format: '{' means a JSON header, a leading "204" means a rename
		// request, and anything else is a rename-style reply.
		if (body.length > 0 && body[0] == '{') {
			copyHead(GsonUtil.fromJson(new String(body, StandardCharsets.UTF_8), bean.getClass()), bean);
		} else if (body.length >= 3 && body[0] == '2' && body[1] == '0' && body[2] == '4') {
			String s = new String(body, GBK);
			bean.setFileMsgFlag("204");
			// Fields are cut by character position in the GBK text and trimmed. A request shorter
			// than 103 characters still yields a file name but leaves clientFileName and tranCode
			// null.
			bean.setFileName(s.substring(3, Math.min(103, s.length())).trim());
			bean.setClientFileName(s.length() > 103 ? s.substring(103, Math.min(203, s.length())).trim() : null);
			bean.setTranCode(s.length() > 203 ? s.substring(203).trim() : null);
		} else {
			String s = new String(body, StandardCharsets.UTF_8);
			int i = s.indexOf('|');
			// "500|no file" gives flag 500 and message "no file"; "000" gives flag 000 and a null
			// message; an empty frame gives an empty flag.
			bean.setFileMsgFlag(i < 0 ? s : s.substring(0, i));
			bean.setFileRetMsg(i < 0 ? null : s.substring(i + 1));
		}
	}

	public void writeHead(FileMsgBean bean) throws FtpException {
		writeHead(bean, false);
	}

	/**
	 * @param isRename true 时按改名式应答发送 "fileMsgFlag|fileRetMsg"
	 */
	public void writeHead(FileMsgBean bean, boolean isRename) throws FtpException {
		String text;
		if (isRename) {
			// A null fileRetMsg drops the separator, so readHead on the other side reads a null
			// message.
			text = bean.getFileMsgFlag() + (bean.getFileRetMsg() == null ? "" : "|" + bean.getFileRetMsg());
		} else {
			text = GsonUtil.toJson(bean);
		}
		writeFrame(text.getBytes(StandardCharsets.UTF_8));
		flush();
	}

	private static void copyHead(FileMsgBean from, FileMsgBean to) {
		// Walks from the runtime class up to Object so that subclass header fields are copied too;
		// fromJson parses into bean.getClass() for the same reason. Every header field is
		// assigned, nulls included, so a field the parsed header leaves null also becomes null
		// here.
		for (Class<?> c = to.getClass(); c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) || Modifier.isTransient(f.getModifiers())) {
					continue;
				}
				// setAccessible is needed because the fields are private.
				f.setAccessible(true);
				try {
					f.set(to, f.get(from));
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}

	// 分片内容

	public void readCont(FileMsgBean bean) throws FtpException {
		bean.setFileCont(crypt(bean, readFrame(), false, false, null, null));
	}

	public void writeCont(FileMsgBean bean) throws FtpException {
		writeFrame(crypt(bean, bean.getFileCont(), true, false, null, null));
		flush();
	}

	/** 客户端上传分片，同 writeCont */
	public void writeFileContent(FileMsgBean bean) throws FtpException {
		writeCont(bean);
	}

	/**
	 * SA 方式读分片
	 * @param force 为 true 时不论 scrtFlag 都按密文解密
	 */
	public void readContSA(FileMsgBean bean, boolean force, String localNode, String destNode) throws FtpException {
		bean.setFileCont(crypt(bean, readFrame(), false, force, localNode, destNode));
	}

	/**
	 * SA 方式写分片
	 * @param force 为 true 时不论 scrtFlag 都加密
	 */
	public void writeContSA(FileMsgBean bean, boolean force, String localNode, String destNode) throws FtpException {
		writeFrame(crypt(bean, bean.getFileCont(), true, force, localNode, destNode));
		flush();
	}

	/** 小文件：报文头和内容一次发出 */
	public void writeHeadAndContent(FileMsgBean bean) throws FtpException {
		// There is no flush between the frames; writeCont's flush sends header and content
		// together.
		writeFrame(GsonUtil.toJson(bean).getBytes(StandardCharsets.UTF_8));
		writeCont(bean);
	}

	/** 确认报文(长度为0) */
	public void writeAck() throws FtpException {
		// A zero-length frame; readAck reads and discards one frame of any length.
		writeFrame(new byte[0]);
		flush();
	}

	public void readAck() throws FtpException {
		readFrame();
	}

	// 大文件流

	public void readLargeCont(FileMsgBean bean) throws FtpException {
		readLarge(bean, false, null, null);
	}

	public void writeLargeFileContent(FileMsgBean bean) throws FtpException {
		writeLarge(bean, false, null, null);
	}

	public void readLargeContSA(FileMsgBean bean, boolean force, String localNode, String destNode) throws FtpException {
		readLarge(bean, force, localNode, destNode);
	}

	public void writeLargeContSA(FileMsgBean bean, boolean force, String localNode, String destNode) throws FtpException {
		writeLarge(bean, force, localNode, destNode);
	}

	private void readLarge(FileMsgBean bean, boolean force, String localNode, String destNode) throws FtpException {
		DataInputStream body = new DataInputStream(new ByteArrayInputStream(readFrame()));
		try {
			// Fields are read in the exact order writeLarge writes them: flag byte, UTF string,
			// long, then all remaining bytes as content.
			int flags = body.readByte();
			String md5 = body.readUTF();
			bean.setLastPiece((flags & 1) != 0);
			bean.setMd5Fin((flags & 2) != 0);
			bean.setMd5(md5.isEmpty() ? null : md5);
			bean.setFileSizeCompare(body.readLong());
			bean.setFileCont(crypt(bean, body.readAllBytes(), false, force, localNode, destNode));
		} catch (IOException e) {
			throw new FtpException(FtpErrCode.SocketIOError, e);
		}
	}

	private void writeLarge(FileMsgBean bean, boolean force, String localNode, String destNode) throws FtpException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream body = new DataOutputStream(buf);
		try {
			body.writeByte((bean.isLastPiece() ? 1 : 0) | (bean.isMd5Fin() ? 2 : 0));
			// The MD5 goes out only on the last piece; other pieces send an empty string, which
			// readLarge turns back into null.
			body.writeUTF(bean.isLastPiece() && bean.getMd5() != null ? bean.getMd5() : "");
			body.writeLong(bean.getFileSizeCompare());
			body.write(crypt(bean, bean.getFileCont(), true, force, localNode, destNode));
		} catch (IOException e) {
			throw new FtpException(FtpErrCode.SocketIOError, e);
		}
		writeFrame(buf.toByteArray());
		flush();
	}

	// 底层

	/** 按 scrtFlag(或 force)加解密：有 SA 节点时用密码服务平台，否则用会话密钥 3DES */
	private static byte[] crypt(FileMsgBean bean, byte[] data, boolean encrypt, boolean force,
			String localNode, String destNode) throws FtpException {
		// Null data passes through unchanged, and writeFrame then sends it as a zero-length frame.
		// Without scrtFlag or force, the bytes also go unchanged.
		if (data == null || !(force || bean.isScrtFlag())) {
			return data;
		}
		// A non-null localNode selects the SA platform. readCont and writeCont pass null, so when
		// encryption applies they use the session key.
		if (localNode != null) {
			return encrypt ? SAHelper.encryptC(data, localNode, destNode) : SAHelper.decryptC(data, localNode, destNode);
		}
		byte[] key = ScrtUtil.to3DesKey(bean.getDesKey());
		return encrypt ? Des.encrypt3DES(data, key) : Des.decrypt3DES(data, key);
	}

	private byte[] readFrame() throws FtpException {
		try {
			int len = in.readInt();
			// A negative length is rejected as an IOException and reported as SocketIOError.
			if (len < 0) {
				throw new IOException("报文长度错误:" + len);
			}
			// 按实际收到的字节分配，长度异常大时不会一次分配
			byte[] body = in.readNBytes(len);
			// Suppose the length reads 10 but the stream ends after 4 bytes: readNBytes returns
			// those 4 bytes, and the check turns this into an EOFException.
			if (body.length < len) {
				throw new EOFException();
			}
			return body;
		} catch (IOException e) {
			throw new FtpException(FtpErrCode.SocketIOError, e);
		}
	}

	private void writeFrame(byte[] body) throws FtpException {
		try {
			byte[] data = body == null ? new byte[0] : body;
			// This only writes into the buffer; callers must flush, or the frame can stay in the
			// buffer.
			out.writeInt(data.length);
			out.write(data);
		} catch (IOException e) {
			throw new FtpException(FtpErrCode.SocketIOError, e);
		}
	}

	private void flush() throws FtpException {
		try {
			out.flush();
		} catch (IOException e) {
			throw new FtpException(FtpErrCode.SocketIOError, e);
		}
	}
}
