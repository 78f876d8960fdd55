/*
 * Sample provider handler. It logs the request and replies with code 000000, status S, and the
 * request's BODY struct attached unchanged.
 */
package com.renribex.esb.provider.example;

import com.dc.eai.data.CompositeData;
import com.renribex.esb.provider.connector.EsbProviderDispatcher;
import com.renribex.esb.server.global.DataUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 服务提供方分派示例(web.xml中dispatchClassName)：返回交易成功，并原样带回请求的BODY
 */
public class EchoDispatcher implements EsbProviderDispatcher {
    private static Log log = LogFactory.getLog(EchoDispatcher.class);

    public CompositeData doDispatcher(CompositeData requestCD) {
        if (log.isInfoEnabled()) log.info("示例服务收到请求:" + requestCD);
        CompositeData reply = DataUtils.getRetData("000000", "交易成功", "S");
        CompositeData body = requestCD.getStruct("BODY");
        // A request without a BODY gets a reply that holds only the SYS_HEAD return fields.
        if (body != null) {
            reply.addStruct("BODY", body);
        }
        return reply;
    }
}
