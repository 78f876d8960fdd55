package com.renribex.esb.client.converter;

/**
 * ESB 客户端与服务提供方的组包、拆包入口：沿用 ESB 标准 XML 的 PackUtil（pack、unpack、packXmlStr、unpackXmlStr）
 */
public class PackUtil extends com.renribex.esb.pack.standardxml.PackUtil {
}
