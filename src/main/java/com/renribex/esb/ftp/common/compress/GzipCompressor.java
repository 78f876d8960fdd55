/*
 * Compresses and restores byte arrays in GZIP format entirely in memory, logging the sizes before
 * and after at debug level.
 */
package com.renribex.esb.ftp.common.compress;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GZIP压缩实现
 */
public class GzipCompressor implements Compressor
{
    private static final Logger log = LoggerFactory.getLogger(GzipCompressor.class);

    @Override
    public byte[] compress(byte[] src) throws Exception
    {
        // The capacity is only a starting guess; the buffer grows as needed.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(src.length / 2 + 64);
        try (GZIPOutputStream gos = new GZIPOutputStream(bos))
        {
            gos.write(src);
        }
        // The bytes are read only after the try block because closing the GZIP stream writes the
        // trailer; without the trailer the data cannot be decompressed.
        byte[] compressBytes = bos.toByteArray();

        log.debug("数据压缩完成#压缩前数据字节数：{}#压缩后数据字节数：{}", src.length, compressBytes.length);

        return compressBytes;
    }

    @Override
    public byte[] decompress(byte[] src) throws Exception
    {
        byte[] decompressBytes;
        // An empty input fails here with EOFException, and non-GZIP input fails with ZipException.
        try (GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(src)))
        {
            decompressBytes = gis.readAllBytes();
        }

        log.debug("数据解压完成#解压前数据字节数：{}#解压后数据字节数：{}", src.length, decompressBytes.length);

        return decompressBytes;
    }

}
