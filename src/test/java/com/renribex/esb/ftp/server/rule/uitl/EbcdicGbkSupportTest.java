/*
 * Checks how EbcdicGbkSupport.put_string cuts GBK text that does not fit the field, reading the
 * result back through ebcdic2string.
 */
package com.renribex.esb.ftp.server.rule.uitl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class EbcdicGbkSupportTest {

	static String put(String value, int length) {
		byte[] buff = new byte[length];
		EbcdicGbkSupport.put_string(buff, 0, value, length, ' ', true);
		return EbcdicGbkSupport.ebcdic2string(buff, 0, length);
	}

	/** 截断落在双字节段中：容不下一个汉字时从0E起填空白，否则补0F（偶数余位再补一个空白） */
	@Test
	void truncationClosesOrBlanksTheDoubleByteSegment() {
		byte[] buff = new byte[6];
		EbcdicGbkSupport.put_string(buff, 0, "ab中文", 6, ' ', true);
		// Six bytes fit ab and one character between 0x0E and 0x0F, with no room for 文. With 5
		// bytes, two remain after 0x0E, too few for a character and 0x0F, so blanks fill them.
		assertArrayEquals(new byte[] { (byte) 0x81, (byte) 0x82, 0x0E, 0x5B, (byte) 0xCF, 0x0F }, buff);
		assertEquals("ab   ", put("ab中文", 5));
		assertEquals("ab中 ", put("ab中文", 7));
		assertEquals("ab中文  ", put("ab中文", 10));
	}
}
