package com.renribex.esb.ftp.server.scrt;

/**
 * <p>Title:文件服务器加密工具</p>
 * <p>Description:${3DES}密码的加解密、会话密钥，均由公共加密工具提供</p>
 */
public class ScrtUtil extends com.renribex.esb.ftp.common.scrt.ScrtUtil {
}
