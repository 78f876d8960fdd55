/*
 * Converts between Java strings and a mixed single/double-byte EBCDIC form in which each run of
 * double-byte characters is wrapped in 0x0E and 0x0F shift bytes. A static initializer reads the
 * resource gbk_cvt.txt into two pairs of parallel sorted arrays, one keyed by character and one by
 * two-byte code, and both conversion directions binary-search them. Characters at or below 0x80 go
 * through the JDK cp935 charset instead of the table. string2ebcdic builds the byte form,
 * put_string places it in a fixed-width field with padding or truncation, and ebcdic2string and
 * getEbcdicByteLength read such fields back.
 */
package com.renribex.esb.ftp.server.rule.uitl;

import com.dc.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * TODO  处理EBCDIC字符集和GBK字符集相关的内容
 * </p>
 */
public class EbcdicGbkSupport {

	/** logger */
	private static Log log = LogFactory.getLog(EbcdicGbkSupport.class);

	/** gbk=>ebcdic 字符列表 */
	private static char[] gbk2ebcdic_c;

	/** gbk=>ebcdic 编码列表 */
	private static int[] gbk2ebcdic_e;

	/** ebcdic=>gbk 编码列表 */
	private static int[] ebcdic2gbk_e;

	/** ebcdic=>gbk 字符列表 */
	private static char[] ebcdic2gbk_c;

	static {

		// Runs once at class initialization; a missing or broken table ends the JVM inside
		// loadTableFromResource, so the lookup methods can assume the arrays are filled.
		loadTableFromResource();
	}

	/**
	 * <p>TODO 装载字符编码转换表</p>
	 */
	private static void loadTableFromResource() {

		// TreeMap keeps keys sorted, which lets the copy loops below produce arrays ordered for
		// the binary searches; a duplicate key keeps the value from the later line, so the two
		// maps need not be exact inverses.
		Map<Character, Integer> tmp_gbk2ebcdic = new TreeMap<Character, Integer>();
		Map<Integer, Character> tmp_ebcdic2gbk = new TreeMap<Integer, Character>();
		try {

			InputStream gbkcvtIs = null;
			// The context class loader is tried first, then the loader of this class.
			gbkcvtIs = Thread.currentThread().getContextClassLoader()
					.getResourceAsStream("gbk_cvt.txt");
			if (gbkcvtIs == null) {
				gbkcvtIs = EbcdicGbkSupport.class.getResourceAsStream("gbk_cvt.txt");
			}
			if (gbkcvtIs == null) {
				String err = "EbcdicGbkSupport could not load resource gbk_cvt.txt";
				System.err.println(err);
				throw new RuntimeException(err);
			}
			LineNumberReader reader = new LineNumberReader(new InputStreamReader(gbkcvtIs, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				// Each non-empty line holds one character followed by four hex digits, e.g. a
				// character then "ABCD" maps that character to code 0xABCD and back.
				line = line.trim();
				if (line.length() == 0) {
					continue;
				}
				char gbk = line.charAt(0);
				// A non-empty line shorter than five characters throws here, outside the inner
				// try, so it reaches the outer handler and stops the JVM; only an unparsable hex
				// value is skipped silently.
				String ebcdicStr = line.substring(1, 5);
				try {
					int ebcdic = Integer.parseInt(ebcdicStr, 16);
					Character c = new Character(gbk);
					Integer i = new Integer(ebcdic);
					tmp_gbk2ebcdic.put(c, i);
					tmp_ebcdic2gbk.put(i, c);
				} catch (Exception e) {
					// ignore
				}
			}
			reader.close();

			// Keys and their values are copied into parallel arrays in ascending key order, so
			// index k of both arrays describes the same pair.
			gbk2ebcdic_c = new char[tmp_gbk2ebcdic.size()];
			gbk2ebcdic_e = new int[tmp_gbk2ebcdic.size()];
			int ofs = 0;
			Iterator<Character> it = tmp_gbk2ebcdic.keySet().iterator();
			while (it.hasNext()) {
				Character c = it.next();
				Integer i = tmp_gbk2ebcdic.get(c);
				gbk2ebcdic_c[ofs] = c;
				gbk2ebcdic_e[ofs++] = i;
			}

			// Same copy for the reverse direction, ordered by numeric code.
			ebcdic2gbk_c = new char[tmp_ebcdic2gbk.size()];
			ebcdic2gbk_e = new int[tmp_ebcdic2gbk.size()];
			ofs = 0;
			Iterator<Integer> it1 = tmp_ebcdic2gbk.keySet().iterator();
			while (it1.hasNext()) {
				Integer i = it1.next();
				Character c = tmp_ebcdic2gbk.get(i);
				ebcdic2gbk_e[ofs] = i.intValue();
				ebcdic2gbk_c[ofs++] = c;
			}
		} catch (Exception e) {
			// Any load failure exits the process with status 1 rather than leaving the tables
			// empty.
			e.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * <p>TODO 按GBK字符折半查找对应的EBCDIC编码</p>
	 * @param ch
	 * @return
	 */
	private static int gbk2Ebcdic_binarySearch(char ch) {

		// Binary search over the sorted character array; the difference of two chars fits in an
		// int, so cmp cannot overflow. A miss returns -1, which string2ebcdic replaces with a
		// substitute code.
		int low = 0;
		int high = gbk2ebcdic_c.length - 1;

		while (low <= high) {
			int mid = (low + high) >> 1;
			char midVal = gbk2ebcdic_c[mid];

			int cmp = midVal - ch;

			if (cmp < 0)
				low = mid + 1;
			else if (cmp > 0)
				high = mid - 1;
			else
				return gbk2ebcdic_e[mid]; // key found
		}
		return -1; // key not found.
	}

	/**
	 * <p>TODO 按EBCDIC编码折半查找对应的GBK字符</p>
	 * @param ch
	 * @return
	 */
	private static char ebcdic2gbk_binarySearch(int ch) {

		// Same search over the sorted codes; codes come from four hex digits, so they are at most
		// 0xFFFF and the subtraction cannot overflow. A miss returns char 0, which ebcdic2string
		// appends unchanged.
		int low = 0;
		int high = ebcdic2gbk_e.length - 1;

		while (low <= high) {
			int mid = (low + high) >> 1;
			int midVal = ebcdic2gbk_e[mid];

			int cmp = midVal - ch;

			if (cmp < 0)
				low = mid + 1;
			else if (cmp > 0)
				high = mid - 1;
			else
				return ebcdic2gbk_c[mid]; // key found
		}
		return 0; // key not found.
	}

	/**
	 * <p>TODO 字符串转换成字节数组</p>
	 * @param gbk
	 * @return
	 */
	public static byte[] string2ebcdic(String gbk) {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		char[] chars = gbk.toCharArray();

		// 此变量表明上一个字符的类型(单字节为false，双字节为true)
		boolean isHanzi = false;
		// isHanzi records whether a double-byte run is open, so 0x0E is written only when a run
		// starts and 0x0F only when it ends. For "A中B" the output is the cp935 byte for A, 0x0E,
		// the two table bytes for 中, 0x0F, then the byte for B.
		for (int i = 0; i < chars.length; i++) {
			char c = chars[i];
			try {
				if (!isHanzi) {

					if (c <= 0x80) {
						// Only the first byte of the cp935 encoding is written.
						byte[] value = String.valueOf(c).getBytes("cp935");
						baos.write(value[0] & 0xFF);
					} else if (c > 0x80) {
						int d1 = gbk2Ebcdic_binarySearch(c);
						if (d1 == -1) {
							d1 = 0x426F; // 查不到时使用的替代字符
						}

						isHanzi = true;

						baos.write(0x0E);
						// The table code is written high byte first.
						baos.write((d1 >>> 8) & 0x00FF);
						baos.write(d1 & 0x00FF);
					}
				} else if (isHanzi) {
					if (c <= 0x80) {
						baos.write(0x0F);
						isHanzi = false;

						byte[] value = String.valueOf(c).getBytes("cp935");
						baos.write(value[0] & 0xFF);
					} else if (c > 0x80) {
						int d1 = gbk2Ebcdic_binarySearch(c);
						if (d1 == -1) {
							d1 = 0x426F;
						}

						baos.write((d1 >>> 8) & 0x00FF);
						baos.write(d1 & 0x00FF);
					}
				}

			} catch (Exception e) {
				// A character that fails to encode is logged and left out of the output, and the
				// loop goes on with the next one.
				if (log.isErrorEnabled()) {
					log.error("转码出错", e);
				}
			}

		}

		// Closes a run still open at the end, so each 0x0E written has a matching 0x0F.
		if (isHanzi) {
			baos.write(0x0F);
		}

		return baos.toByteArray();
	}

	/**
	 * <p>TODO 将value转换成EBCDIC后放入buff指定位置（区间）中，处理换档内容，填充空白</p>
	 * 
	 * 当转换后的长度小于length时，如果left_align=true，使内容靠左对齐，
	 * 右侧的空白域用fill字符填充；否则靠右对齐，左侧用fill填充。
	 * 长度超过length时截断，并处理被截断的双字节段。
	 * 
	 * @param buff 写入缓冲区
	 * @param current 写入开始位置
	 * @param value 写入的字符串内容
	 * @param length 写入长度
	 * @param fill 填充字符
	 * @param left_align 是否左对齐
	 */
	public static void put_string(byte[] buff, int current, String value, int length,
			char fill, boolean left_align) {

		// A non-positive width writes nothing; otherwise exactly length bytes starting at current
		// are written, so buff must have room for them.
		if (length <= 0) {
			return;
		}

		if (value == null) {
			value = "";
		}

		// Works on the encoded bytes, so length counts bytes including shift codes, not
		// characters.
		byte[] ebcbuff = string2ebcdic(value);
		String fillstr = String.valueOf(new char[] { fill });
		byte fillbyte = (byte) fill;
		byte[] fillbv = string2ebcdic(fillstr);
		// The pad byte is the first byte of the fill character's own encoding, replacing the value
		// cast on the line above.
		fillbyte = fillbv[0];
		int bufflen = ebcbuff.length;
		// end is the number of pad bytes needed: a 5-byte encoding in an 8-byte field gives end =
		// 3, padded on the right when left_align is set and on the left otherwise; a negative end
		// means truncation.
		int end = length - bufflen;

		if (end == 0) {
			System.arraycopy(ebcbuff, 0, buff, current, bufflen);
		} else if (end > 0 && left_align) {

			// 位数补齐（左对齐）
			for (int i = 0; i < length; i++) {
				if (i < ebcbuff.length) {
					buff[i + current] = ebcbuff[i];
				} else {
					buff[i + current] = fillbyte;
				}
			}

		} else if (end > 0 && !left_align) {

			// 位数补齐（右对齐）
			for (int i = 0; i < length; i++) {
				if (i < end) {
					buff[i + current] = fillbyte;
				} else {
					buff[i + current] = ebcbuff[i - end];
				}
			}

		} else if (end < 0) {
			// 截断后，若末尾的双字节段未闭合，则补上0F或用填充字符替换

			int size = -1;
			// Truncation copies the first length bytes and scans backwards; meeting 0x0E before
			// any 0x0F means the cut left a double-byte run open.
			byte[] bufftmp = new byte[length];

			System.arraycopy(ebcbuff, 0, bufftmp, 0, length);

			for (int i = bufftmp.length - 1; i >= 0; i--) {

				// 取出最后的0E汉字偏移量
				if (bufftmp[i] == 0x0E) {
					size = i;
					break;
				} else if (bufftmp[i] == 0x0F) {
					break;
				}
			}

			if (size >= 0) {

				// len is the number of bytes after the open 0x0E; fewer than 3 cannot hold one
				// two-byte character plus 0x0F, so the whole run from 0x0E on is padded.
				int len = length - size - 1;

				int flag = (length - size - 1) % 2;
				if (len < 3) {

					// 容不下一个完整汉字，从0E起全部用填充字符替换
					int ofs = size;
					for (; ofs < length; ofs++) {
						bufftmp[ofs] = fillbyte;
					}

				} else {

					// With length 6 and bytes A,0E,h1,l1,h2,l2 (len 4, even) the last pair is
					// dropped: position 4 becomes 0x0F and position 5 the pad, giving
					// A,0E,h1,l1,0F,pad. With length 5 (len 3) the dangling h2 is replaced by
					// 0x0F.
					if (flag == 0) {

						bufftmp[length - 1] = fillbyte;
						bufftmp[length - 2] = 0x0F;
					} else if (flag == 1) {
						bufftmp[length - 1] = 0x0F;
					}

				}
			}
			System.arraycopy(bufftmp, 0, buff, current, length);
		}

		// 打印刚转换的ebcdic码
		if (log.isDebugEnabled()) {
			// Logs the full encoding, before any padding or truncation.
			log.debug("ebcdic value:" + StringUtils.bytesToString(ebcbuff));
		}
	}

	/**
	 * <p>TODO 将字节数组buff中指定区间内的数据转换成对应的GBK字符</p>
	 * @param data buff
	 * @param ofs 数据开始位置
	 * @param len 数据长度
	 * @return
	 */
	public static String ebcdic2string(byte[] data, int ofs, int len) {

		// Decodes with a two-state machine mirroring string2ebcdic: 0x0E and 0x0F only switch
		// modes and add no characters.
		StringBuffer buffer = new StringBuffer();
		boolean inHanzi = false;
		int pos = ofs;
		int totalLen = ofs + len;
		while (pos < totalLen) {

			int b = data[pos++] & 0xFF;
			if (!inHanzi) {

				if (b == 0x0E) {
					// 在转入汉字模式
					inHanzi = true;
					continue;
				} else {

					byte[] e = new byte[1];
					e[0] = (byte) b;
					try {

						// Outside a double-byte run each byte is decoded alone through cp935.
						buffer.append(new String(e, "cp935"));
					} catch (UnsupportedEncodingException e1) {
						if (log.isErrorEnabled()) {
							log.error("转码出错", e1);
						}
					}
					continue;
				}
			} else if (inHanzi) {

				if (b == 0x0F) {
					// 在转入英文模式
					inHanzi = false;
					continue;
				} else {

					// Inside a run two bytes form one big-endian code, bytes hi, lo giving (hi <<
					// 8) + lo, looked up in the reverse table; an unknown code appends char 0.
					int b2 = data[pos++] & 0xFF;
					int d = (b << 8) + b2;
					char c = ebcdic2gbk_binarySearch(d);
					buffer.append(c);
				}
			}
		}

		return buffer.toString();
	}

	/**
	 * <p>TODO 计算字节数组指定区间内除去换档符(0E/0F)后的字节长度</p>
	 * @param data
	 * @param ofs
	 * @param len
	 * @return
	 */
	public static int getEbcdicByteLength(byte[] data, int ofs, int len) {

		// Counts data bytes only, e.g. A,0E,h,l,0F gives 3; a byte equal to 0x0E or 0x0F is
		// skipped wherever it occurs.
		int result = 0;
		for (int i = ofs; i < ofs + len; i++) {
			byte b = data[i];
			if (b == 0x0E || b == 0x0F) {
				continue;
			}
			result++;
		}
		return result;
	}

}
