/*
 * 替身：esc 客户端 HttpPut / HttpGet 调用的 http 通知服务（业务平台 OPB 一侧）。
 * 用 JDK 自带的 com.sun.net.httpserver 实现：
 *  - 上传通知（带 ftsPath）：到数据节点目录中取 ftsPath 指向的文件，复制到业务目录的 remotePath 下；
 *  - 下载通知（带 remoteFile）：把业务目录 remotePath 下的 remoteFile 放入数据节点目录，应答其 ftsPath。
 * 应答为 JSON：retCode（000000 成功）、retMsg、ftsPath、fileSize。
 */
package com.renribex.stub.esc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import net.sf.json.JSONObject;

public class HttpNotifyServer {

	private final HttpServer server;
	private final File dataDir;
	private final File opbDir;

	/**
	 * @param port    监听端口（0 为任选）
	 * @param dataDir 数据节点存放文件的目录
	 * @param opbDir  业务平台自己的文件目录
	 */
	public HttpNotifyServer(int port, File dataDir, File opbDir) throws IOException {
		this.dataDir = dataDir;
		this.opbDir = opbDir;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				HttpNotifyServer.this.handle(ex);
			}
		});
	}

	public HttpNotifyServer start() {
		server.start();
		return this;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		JSONObject rsp = new JSONObject();
		try {
			JSONObject req = JSONObject.fromObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String remotePath = req.optString("remotePath", "");
			if (req.has("ftsPath")) {
				// 上传通知：从数据节点取文件
				String ftsPath = req.getString("ftsPath");
				// 数据节点应答的是其存储目录下的完整路径，也接受相对存储目录的路径
				File src = ftsPath.startsWith(dataDir.getCanonicalPath()) ? new File(ftsPath) : new File(dataDir, ftsPath);
				if (!src.isFile()) {
					answer(rsp, "999999", "数据节点上没有此文件: " + ftsPath, ftsPath, -1);
				} else {
					File dest = new File(new File(opbDir, remotePath), src.getName());
					dest.getParentFile().mkdirs();
					Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
					answer(rsp, "000000", "已接收 " + req.optString("sysCode") + "/" + req.optString("transCode"), ftsPath, dest.length());
				}
			} else {
				// 下载通知：把业务文件放入数据节点
				String remoteFile = req.optString("remoteFile", "");
				File src = new File(new File(opbDir, remotePath), remoteFile);
				if (remoteFile.isEmpty() || !src.isFile()) {
					answer(rsp, "999999", "业务目录中没有此文件: " + remotePath + "/" + remoteFile, null, -1);
				} else {
					String ftsPath = "/" + req.optString("sysCode") + "/" + remoteFile;
					File dest = new File(dataDir, ftsPath);
					dest.getParentFile().mkdirs();
					Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
					answer(rsp, "000000", "已放入数据节点", ftsPath, dest.length());
				}
			}
		} catch (RuntimeException e) {
			answer(rsp, "999998", "请求不是合法的JSON: " + e.getMessage(), null, -1);
		}
		byte[] body = rsp.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static void answer(JSONObject rsp, String code, String msg, String ftsPath, long size) {
		rsp.put("retCode", code);
		rsp.put("retMsg", msg);
		rsp.put("ftsPath", ftsPath);
		rsp.put("fileSize", size);
	}

	/** 启动：port dataDir opbDir */
	public static void main(String[] args) throws IOException {
		HttpNotifyServer s = new HttpNotifyServer(Integer.parseInt(args[0]), new File(args[1]), new File(args[2])).start();
		System.out.println("http通知服务替身已启动，端口 " + s.getPort());
	}
}
