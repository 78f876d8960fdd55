/*
 * Maps error codes to their descriptions in one static table filled by the class initializer.
 * Subclasses register more codes through add, and getCodeMsg formats any code, known or not, as
 * the code, a dash and a description.
 */
package com.renribex.esb.ftp.common.error;

import java.util.HashMap;
import java.util.Map;

/**
 * 文件传输错误码（客户端 FTSEnnnn）。服务端的错误码类可继承本类并用 add 登记自己的错误码。
 */
public class FtpErrCode {

	public static final String SocketConnectError = "FTSE0002";
	public static final String SocketCloseError = "FTSE0003";
	public static final String SocketIOError = "FTSE0004";
	public static final String AuthUserFailed = "FTSE0101";
	public static final String FileNotFoundError = "FTSE0501";
	public static final String FileCheckError = "FTSE0508";
	public static final String FileReadError = "FTSE0509";
	public static final String FileUpError = "FTSE0516";
	public static final String SaveConfigFileError = "FTSE0517";
	public static final String SAError = "FTSE0601";

	/**
	 * A plain HashMap shared by this class and every subclass; add replaces an earlier description
	 * for the same code.
	 */
	private static final Map<String, String> CODE_MSGS = new HashMap<>();

	static {
		add(SocketConnectError, "连接服务器失败");
		add(SocketCloseError, "关闭连接出错");
		add(SocketIOError, "通讯读写出错");
		add(AuthUserFailed, "用户认证失败");
		add(FileNotFoundError, "文件不存在");
		add("FTSE0502", "文件打开出错");
		add("FTSE0505", "文件关闭出错");
		add("FTSE0506", "删除文件出错");
		add("FTSE0507", "临时文件转换为正式文件出错");
		add(FileCheckError, "文件MD5校验失败");
		add(FileReadError, "文件读写出错");
		add("FTSE0511", "路径是目录");
		add("FTSE0513", "删除配置文件出错");
		add(FileUpError, "加载配置文件出错");
		add(SaveConfigFileError, "保存配置文件出错");
		add("FTSE0524", "目录不存在");
		add("FTSE0525", "路径非目录");
		add("FTSE0526", "目录中无文件");
		add("FTSE0527", "下载文件数量错误");
		add("FTSE0528", "文件不完整");
		add("FTSE0529", "文件行数数量错误");
		add("FTSE0530", "文件传输方法参数错误");
		add(SAError, "调用密码服务平台出错");
		add("FTSE2009", "api版本不同");
		add("FTSE2503", "加载文件的配置信息出错");
		add("FTSE2504", "保存文件的配置信息出错");
		add("FTSE2515", "客户端IP地址校验失败");
		add("FTSE3011", "找不到节点");
		add("FTSE3014", "文件传输超时");
		add("FTSE3015", "参数不符合规范");
		add("FTSE3017", "地址为空");
	}

	/** 登记错误码及其说明 */
	protected static void add(String code, String msg) {
		CODE_MSGS.put(code, msg);
	}

	/**
	 * @return "错误码-说明"，未登记的错误码说明为"未知错误"，从不返回null
	 */
	public static String getCodeMsg(String code) {
		// A code never passed to add, say FTSE9999, yields FTSE9999, a '-' and the unknown-error
		// text. A null code yields that same text after the word null.
		String msg = CODE_MSGS.get(code);
		return code + "-" + (msg == null ? "未知错误" : msg);
	}
}
