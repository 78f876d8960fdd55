/*
 * Asks the configured node for the data node list over one socket. The server speaks first with an
 * InitDto, whose seq is combined with the password MD5. The client then sends a NodeListReqDto and
 * reads the NodeListRspDto. That reply is kept for getListRspDto whether or not authentication
 * passed.
 */
package com.renribex.esc.ftp.client;

import com.renribex.esb.ftp.common.error.FtpException;
import com.renribex.esc.ftp.client.helper.PasswordHelper;
import com.renribex.esc.ftp.comm.dto.InitDto;
import com.renribex.esc.ftp.comm.dto.NodeListReqDto;
import com.renribex.esc.ftp.comm.dto.NodeListRspDto;
import com.renribex.esc.ftp.comm.helper.DtoStreamChunkHelper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 从当前配置的节点（serverIp:port）获取数据节点列表
 */
public class FtpNodeListGet extends BaseFtp {

	private static final Logger log = LoggerFactory.getLogger(FtpNodeListGet.class);

	private String sysname;
	private String clientNodelistVersion;
	private FtpClientConfig config;
	private NodeListRspDto listRspDto;

	/**
	 * @param sysname 系统名（null 为全部）
	 * @param clientNodelistVersion 客户端节点列表版本号
	 * @param config 配置信息
	 */
	public FtpNodeListGet(String sysname, String clientNodelistVersion, FtpClientConfig config) {
		this.sysname = sysname;
		this.clientNodelistVersion = clientNodelistVersion;
		this.config = config;
	}

	/**
	 * 请求节点列表
	 * @return 认证通过并取得应答返回 true
	 */
	public boolean doGet() throws IOException, FtpException {
		log.debug("获取节点列表#{}:{}", config.getServerIp(), config.getPort());
		// The socket is closed on every exit, including exceptions, which propagate to the caller.
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(config.getServerIp(), config.getPort()), config.getConnectTimeout());
			// The InitDto must be read before anything is written, because its seq is needed to
			// build the password.
			InitDto initDto = readDtoAndCheck(socket, socket.getInputStream(), InitDto.class);

			NodeListReqDto reqDto = new NodeListReqDto();
			reqDto.setApiVersion(config.getApiVersion());
			reqDto.setUid(config.getUid());
			// The stored password MD5 is combined with this connection's seq rather than sent as
			// stored.
			reqDto.setPasswd(PasswordHelper.convert(config.getPasswdMd5(), initDto.getSeq()));
			reqDto.setSysname(sysname);
			reqDto.setClientNodelistVersion(clientNodelistVersion);
			reqDto.setByClient(byClient);
			reqDto.setClientIp(config.getClientIp());
			DtoStreamChunkHelper.writeAndFlushDto(socket.getOutputStream(), reqDto);

			listRspDto = readDtoAndCheck(socket, socket.getInputStream(), NodeListRspDto.class);
			// A refused login returns false instead of throwing, and the error code and message
			// remain in listRspDto.
			if (!listRspDto.isAuth()) {
				log.debug("nano:{}#获取节点列表失败#errCode:{},errMsg:{}", listRspDto.getNano(), listRspDto.getErrCode(), listRspDto.getErrMsg());
				return false;
			}
			return true;
		}
	}

	public NodeListRspDto getListRspDto() {
		return listRspDto;
	}
}
