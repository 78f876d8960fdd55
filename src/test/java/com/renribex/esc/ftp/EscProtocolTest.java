package com.renribex.esc.ftp;

import static org.junit.jupiter.api.Assertions.*;

import com.renribex.esc.ftp.comm.chunk.ChunkConfig;
import com.renribex.esc.ftp.comm.dto.FileListReqNumDto;
import com.renribex.esc.ftp.comm.dto.FileUploadDataReqDto;
import com.renribex.esc.ftp.comm.helper.DtoStreamChunkHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;

import org.junit.jupiter.api.Test;

/** esc 分包/DTO 协议：写出再读回相等，标志由分包头携带，残包报错 */
class EscProtocolTest {

	@Test
	void dtoWrittenAndReadBackEqual() throws Exception {
		FileUploadDataReqDto req = new FileUploadDataReqDto();
		req.setNano(42L);
		req.setTags("1811281910");
		req.setByClient(true);
		req.setPosition(1L << 33);
		req.setReadLen(3);
		req.setCompressMode("gzip");
		req.setMd5(null);
		req.setErrMsg("中文说明");
		req.fileCont(new byte[] { 1, 2, 3 });
		FileListReqNumDto list = new FileListReqNumDto();
		list.setRemoreFileDir("a/b");
		list.setDownloadMaxFileNum(7);
		list.setLastChunk(true);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DtoStreamChunkHelper.writeAndFlushDto(out, req, new ChunkConfig(true, false));
		DtoStreamChunkHelper.writeAndFlushDto(out, list);
		ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());

		FileUploadDataReqDto back = (FileUploadDataReqDto) DtoStreamChunkHelper.readDto(in);
		assertEquals(42L, back.getNano());
		assertEquals("1811281910", back.getTags());
		assertTrue(back.isByClient());
		assertEquals(1L << 33, back.getPosition());
		assertEquals("gzip", back.getCompressMode());
		assertNull(back.getMd5());
		assertEquals("中文说明", back.getErrMsg());
		assertArrayEquals(new byte[] { 1, 2, 3 }, back.getFileCont());
		assertTrue(back.isLastChunk());
		assertFalse(back.isEnd());

		FileListReqNumDto listBack = (FileListReqNumDto) DtoStreamChunkHelper.readDto(in);
		assertEquals("a/b", listBack.getRemoreFileDir());
		assertEquals(7, listBack.getDownloadMaxFileNum());
		assertTrue(listBack.isLastChunk());
	}

	@Test
	void truncatedChunkFails() throws Exception {
		byte[] chunk = DtoStreamChunkHelper.toChunk(new FileListReqNumDto());
		byte[] cut = java.util.Arrays.copyOf(chunk, chunk.length - 2);
		assertThrows(EOFException.class, () -> DtoStreamChunkHelper.readDto(new ByteArrayInputStream(cut)));
	}
}
