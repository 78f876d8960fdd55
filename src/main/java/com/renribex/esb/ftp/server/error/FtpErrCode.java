/*
 * Registers the server-side error codes and their messages in the shared code table when this
 * class is initialized. getCodeMsg is redeclared here so that calling it through this class forces
 * the static block to run before the lookup. Calling the parent's method alone does not initialize
 * this class.
 */
package com.renribex.esb.ftp.server.error;

/**
 * <p>Title:文件服务器错误码</p>
 * <p>Description:在公共错误码表中登记服务端错误码(EFSnnnn)</p>
 */
public class FtpErrCode extends com.renribex.esb.ftp.common.error.FtpErrCode {

	static {
		add("EFS0010", "通讯读写错误");
		add("EFS0012", "文件不存在或没有操作权限");
		add("EFS0013", "文件MD5校验失败");
		add("EFS0014", "加载文件权限参数出错");
		add("EFS0015", "文件读写错误");
		add("EFS0016", "删除文件失败");
		add("EFS0017", "重命名文件失败");
		add("EFS0018", "加载目标系统参数出错");
		add("EFS0019", "与目标系统传输文件失败");
		add("EFS0020", "从对端文件服务器获取文件失败");
		add("EFS0041", "找不到对应的转换KEY");
		add("EFS0063", "加载用户信息出错");
		add("EFS0064", "保存用户信息出错");
		add("EFS0066", "执行外部命令出错");
		add("EFS0067", "加载文件转换规则出错");
	}

	/**
	 * 取得错误码对应的信息(在本类中声明，保证调用前已登记服务端错误码)
	 * @param code 错误码
	 * @return "错误码-错误信息"，未知错误码时为"错误码-未知错误"
	 */
	public static String getCodeMsg(String code) {
		return com.renribex.esb.ftp.common.error.FtpErrCode.getCodeMsg(code);
	}
}
