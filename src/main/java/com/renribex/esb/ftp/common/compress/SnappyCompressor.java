/*
 * Wraps the xerial Snappy library behind the Compressor contract, passing each byte array straight
 * to Snappy.compress or Snappy.uncompress and logging input and output sizes at debug level.
 */
package com.renribex.esb.ftp.common.compress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xerial.snappy.Snappy;

/**
 * Snappy压缩实现
 */
public class SnappyCompressor implements Compressor
{
    private static final Logger log = LoggerFactory.getLogger(SnappyCompressor.class);

    @Override
    public byte[] compress(byte[] src) throws Exception
    {
        // Reading src.length first means a null array throws NullPointerException before Snappy is
        // reached.
        int srcLength = src.length;

        byte[] compressBytes = Snappy.compress(src);

        log.debug("数据压缩完成#压缩前数据字节数：{}#压缩后数据字节数：{}", srcLength, compressBytes.length);

        return compressBytes;
    }

    @Override
    public byte[] decompress(byte[] src) throws Exception
    {
        int srcLength = src.length;
        byte[] decompressBytes = Snappy.uncompress(src);

        log.debug("数据解压完成#解压前数据字节数：{}#解压后数据字节数：{}", srcLength, decompressBytes.length);

        return decompressBytes;
    }

}
