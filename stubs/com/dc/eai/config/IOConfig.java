// 替身：代替神州数码 EAI 库的 com.dc.eai.config.IOConfig（转换器的输入输出配置，本项目的转换器不读它）
package com.dc.eai.config;

public class IOConfig {
}
