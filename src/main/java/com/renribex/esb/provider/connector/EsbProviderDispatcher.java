/*
 * Contract for the business handler: it receives the unpacked request message and returns the
 * reply message that the servlet packs.
 */
package com.renribex.esb.provider.connector;

import com.dc.eai.data.CompositeData;

/**
 * <p>
 * 抽象转发服务
 * 
 */
public interface EsbProviderDispatcher
{

    public CompositeData doDispatcher(CompositeData requestCD);
}
