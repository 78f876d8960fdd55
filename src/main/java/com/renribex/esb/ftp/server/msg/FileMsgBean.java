package com.renribex.esb.ftp.server.msg;

/**
 * <p>Title:文件服务器报文</p>
 * <p>Description:服务端使用的公共文件传输报文</p>
 */
public class FileMsgBean extends com.renribex.esb.ftp.common.msg.FileMsgBean {
}
