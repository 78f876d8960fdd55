// 替身：代替神州数码 EAI 库的 com.dc.eai.conv.PackageConverter（组包/拆包转换器接口）
package com.dc.eai.conv;

import com.dc.eai.config.IOConfig;
import com.dc.eai.data.CompositeData;

public interface PackageConverter {
	public void pack(OutputPacket packet, CompositeData data, IOConfig iocfg);

	public void unpack(InputPacket packet, CompositeData data, IOConfig iocfg);
}
