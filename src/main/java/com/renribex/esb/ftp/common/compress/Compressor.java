package com.renribex.esb.ftp.common.compress;

/**
 * 压缩处理接口
 */
public interface Compressor
{
    /**
     * 压缩
     * @param src 原始数据
     * @return byte[] 压缩后的数据
     * @throws Exception 如果压缩过程中发生异常
     */
    byte[] compress(byte[] src) throws Exception;

    /**
     * 解压
     * @param src 原始数据
     * @return byte[] 解压后的数据
     * @throws Exception 如果解压过程中发生异常
     */
    byte[] decompress(byte[] src) throws Exception;

    /**
     * 按压缩方式取压缩实现
     * @param mode "gzip" 为 GZIP，"snappy" 为 Snappy
     * @return Compressor 其它方式返回 null
     */
    static Compressor forMode(String mode)
    {
        // Matching ignores case. A null or unknown mode returns null, so callers must check the
        // result before use.
        if ("gzip".equalsIgnoreCase(mode))
        {
            return new GzipCompressor();
        }
        if ("snappy".equalsIgnoreCase(mode))
        {
            return new SnappyCompressor();
        }
        return null;
    }
}
