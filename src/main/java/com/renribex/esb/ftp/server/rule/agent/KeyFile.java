/*
 * Loads a '|'-delimited field layout from a key file in the AGENT_KEY_PATH directory and uses it
 * to convert fixed-width records between text and AS400 bytes. Each line of the key file becomes
 * one KeyItem. The items are applied in file order, so a field's position in a record is the
 * running sum of the lengths before it. Text fields ('A' and 'O') go through EbcdicGbkSupport, and
 * 'P' fields become a digit string with a trailing sign nibble that DataTools.hexStrToByte turns
 * into bytes. Conversion errors are logged, not thrown, and leave zero bytes or null values in the
 * result.
 */
package com.renribex.esb.ftp.server.rule.agent;

import com.renribex.esb.ftp.server.config.FtpConfig;
import com.renribex.esb.ftp.server.rule.uitl.DataTools;
import com.renribex.esb.ftp.server.rule.uitl.EbcdicGbkSupport;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class KeyFile {
	private static Log log = LogFactory.getLog(KeyFile.class);
	/**
	 * Field layouts in key-file order; every conversion walks this list from the first item, so
	 * line order in the key file fixes field order in a record.
	 */
	ArrayList<KeyItem> keyList = new ArrayList<KeyItem>();
	/**
	 * Sum of every item's destLen, which is the byte size of one converted AS400 record;
	 * convertToAs400 allocates exactly this many bytes.
	 */
	public int srclen = 0;
	/**
	 * Sum of every item's srcLen, which is the byte size of one input text record; callers size
	 * their read buffers from it.
	 */
	public int len = 0;
	/**
	 * Set only after the whole file has been read, so it stays 0 if reading fails partway, even
	 * though srclen and len already hold partial sums.
	 */
	public int itemNum = 0;
	
	public KeyFile(String keyfile)
	{
		BufferedReader fbr = null;
		File file = null;
		try {
			// A missing key file is logged below and leaves an empty layout with all totals at 0.
			String agentKeyPath  = FtpConfig.getInstance().getProp().getProperty("AGENT_KEY_PATH");
			file = new File(agentKeyPath + "/" + keyfile);
			fbr = new BufferedReader(new FileReader(file));
			String line;
			while((line = fbr.readLine()) != null)
			{
				// Only I/O exceptions are caught here, so a blank or malformed line (too few
				// fields, or a non-numeric length) throws out of the constructor.
				KeyItem item = new KeyItem(line);
				keyList.add(item);
				srclen += item.destLen;
				len += item.srcLen;
			}
			itemNum = keyList.size();
		} catch (FileNotFoundException e) {
			if(log.isErrorEnabled()){
				log.error(e);
			}
		}
		catch (IOException e) {
			if(log.isErrorEnabled()){
				log.error(e);
			}
		}
		finally {
			try {
				if(fbr != null){
					fbr.close();
				}
			} catch (IOException e) {
				if(log.isErrorEnabled()){
					log.error(e);
				}
			}
		}
	}
	
	/**
	 * Splits one AS400 record into field strings, stepping by destLen per item. An item that fails
	 * or has an unknown type contributes null at its position.
	 */
	public ArrayList<String> convertFromAs400(byte[] data){
		ArrayList<String> retArr= new ArrayList<String>();
		int offset = 0;
		int size = keyList.size();
		for(int i = 0; i < size; i++){
			KeyItem item = keyList.get(i);
            String value = item.convFromAs400(data, offset);
            retArr.add(value);
            offset += item.destLen;
		}
		return retArr;
	}
	
	/**
	 * Reads srcLen bytes per item from srcData, decodes them with srcDataCharset and writes
	 * destLen bytes at the running output offset. For items (srcLen 10, destLen 10) and (srcLen 7,
	 * destLen 4), input bytes 0-9 and 10-16 become output bytes 0-9 and 10-13. A short srcData or
	 * an unknown charset is logged, and the partly filled array is returned with unconverted bytes
	 * left at 0.
	 */
	public byte[] convertToAs400(byte[] srcData,String srcDataCharset){ 
		byte[] data = new byte[srclen];
		int offsetSrc = 0;
		int offsetDest = 0;
		try{
			int size = keyList.size();
			for(int i = 0; i < size; i++){
				KeyItem item = keyList.get(i);
				byte[] itemValue = new byte[item.srcLen];
				System.arraycopy(srcData, offsetSrc, itemValue, 0, item.srcLen);
				String itemStr = new String(itemValue,srcDataCharset);
	            item.convToAs400(data, offsetDest, itemStr);
	            offsetDest += item.destLen;
	            offsetSrc += item.srcLen;
			}
		}catch(Exception e)
		{
			if(log.isErrorEnabled()){
				log.error(e);
			}
		}
		return data;
	}
	
	/**
	 * Same walk as the charset overload, but each field is decoded with the JVM default charset.
	 */
	public byte[] convertToAs400(byte[] srcData){ 
		byte[] data = new byte[srclen];
		int offsetSrc = 0;
		int offsetDest = 0;
		try{
			int size = keyList.size();
			for(int i = 0; i < size; i++){
				KeyItem item = keyList.get(i);
				byte[] itemValue = new byte[item.srcLen];
				System.arraycopy(srcData, offsetSrc, itemValue, 0, item.srcLen);
				String itemStr = new String(itemValue,Charset.defaultCharset().name());
	            item.convToAs400(data, offsetDest, itemStr);
	            offsetDest += item.destLen;
	            offsetSrc += item.srcLen;
			}
		}catch(Exception e)
		{
			if(log.isErrorEnabled()){
				log.error(e);
			}
		}
		return data;	
	}
	
	
	/**
	 * One field parsed from a key line. destLen is its width in the AS400 record, srcLen is its
	 * width in the text record (for 'P' also the digit count), and scale is the number of decimal
	 * places.
	 */
	private class KeyItem{
		String keyFileName;
		String tabName;
		String keyNum;
		String keyName;
		int destLen;
		int srcLen;
		int scale;
		String keyCName;
		char keyType;
		
		public KeyItem(String keystr){
			// Expects at least nine '|'-separated fields: indexes 4, 5 and 6 must be integers, and
			// index 8 must be non-empty because its first character is the type.
			String keyArr[] = keystr.split("\\|");
			this.keyFileName = keyArr[0];
			this.tabName = keyArr[1];
			this.keyNum = keyArr[2];
			this.keyName = keyArr[3];
			this.destLen = Integer.parseInt(keyArr[4]);
			this.srcLen = Integer.parseInt(keyArr[5]);
			this.scale = Integer.parseInt(keyArr[6]);
			this.keyCName = keyArr[7];
			this.keyType = keyArr[8].charAt(0);
			if(log.isInfoEnabled()){
				log.info("加载key属性：" + this.toString());
			}
		}
		
		public void convToAs400(byte[] data, int offset, String value){
			// Types other than 'A', 'O' and 'P' write nothing, so their destLen bytes keep what
			// the caller's array holds (zeros for a new array).
			switch(keyType){
			case 'A':
			case 'O':
				try {
					// The trimmed text is handed to EbcdicGbkSupport together with destLen as the
					// field width and a space character.
					EbcdicGbkSupport.put_string(data, offset, value.trim(), destLen, ' ', true);
				} catch (Exception e) {
					if(log.isErrorEnabled()){
						log.error("表[" + keyFileName + "]转换字段[" + keyName + "]长度[" + srcLen + "]精度["+scale+"]字段类型["+keyType+"] 出错");
						log.error("转码异常:" + e);
					}			
				}
				break;
			case 'P':			
				try{
					StringBuffer value2 = new StringBuffer();
					// A blank numeric field is treated as 0, so deleteIllegalChar has at least one
					// character to inspect.
					if(value.trim().equals("")){
						value = "0";
					}
					value2.append(value.trim());
					// Keeps a leading '-', digits and '.', and drops every other character.
					value2 = deleteIllegalChar(value2);
					int point = value2.lastIndexOf(".");
					// Pads the fraction to scale digits: with scale 2, "12.5" gives scaleNum 1 and
					// becomes "12.50". A fraction already longer than scale is left as is.
					if(point != -1 && scale >0){		
						int scaleNum = scale - (value2.length()-point-1);
						for(int i=0;i<scaleNum;i++){
							if(scaleNum>0) {
								value2.append('0');
							}
						}
					}else if(point == -1 && scale >0){
						for(int i=0;i<scale;i++){
							value2.append('0');
						}				
						
					}
					// Removes the point to leave an implied-decimal digit string. At scale 0 the
					// fraction is cut off too, so "12.7" becomes "12".
					if(point != -1){
						point = value2.lastIndexOf(".");
						value2.deleteCharAt(point);
						if(scale == 0){
							value2.delete(point, value2.length());
						}
					}	
					// Left-pads with zeros to srcLen characters, placing them after a leading '-':
					// "1250" with srcLen 7 gives "0001250", and "-5" with srcLen 3 gives "-05".
					int valLen = value2.length();
					int scaleIndex = value2.indexOf("-");
					for(int j=0;j<srcLen - valLen ;j++){
						if(scaleIndex != -1){
							value2.insert(scaleIndex+1, '0');
						}else{
							value2.insert(0, '0');
						}						
					}				
					convToPType(data,offset,value2.toString());	
				} catch (Exception e) {
					if(log.isErrorEnabled()){
						log.error("表[" + keyFileName + "]转换字段[" + keyName + "]长度[" + srcLen + "]精度["+scale+"]字段类型["+keyType+"] 出错");
						log.error("转码异常:" + e);
					}
				}
				break;
			default:						
				
			}
			
		}
		public String convFromAs400(byte[] data, int offset){
			String retStr = null;
			
			switch(keyType){
			case 'A':
			case 'O':
				try {
					retStr = EbcdicGbkSupport.ebcdic2string(data, offset, destLen);
					int convLen = retStr.getBytes().length;
					int convStrLen = retStr.length();
					if(convLen != convStrLen){
						String blank = " ";
						StringBuffer blanks = new StringBuffer();
						int cnNum = (convLen-convStrLen)/2;
						int blankNum = destLen + cnNum - convLen;
						for(int i =0;i<blankNum;i++){
							blanks.append(blank);
						}		
						retStr = retStr + blanks.toString();
					}
				} catch (Exception e) {
					if(log.isErrorEnabled()){
						log.error("表[" + keyFileName + "]转换字段[" + keyName + "]长度[" + srcLen + "]精度["+scale+"]字段类型["+keyType+"] 出错");
						log.error("转码异常:" + e);
					}
				}
				
				break;
			case 'P':
				try {
					retStr = convFromPType(data, offset);
				} catch (Exception e) {
					if(log.isErrorEnabled()){
						log.error("表[" + keyFileName + "]转换字段[" + keyName + "]长度[" + srcLen + "]精度["+scale+"]字段类型["+keyType+"] 出错");
						log.error("转码异常:" + e);
					}
				}
				break;
			default:
			}
			return retStr;
		}
		
		/**
		 * value must parse as a long. A sign nibble is appended ('D' for negative, 'F' otherwise)
		 * and the string is left-padded to (length/2+1)*2 hex characters. For example, "0001250"
		 * (length 7) becomes "0001250F", which is the 4 bytes 00 01 25 0F written at offset.
		 */
		public void convToPType(byte[] data,int offset, String value){
			long valueLong = Long.parseLong(value);
			int length  = value.length();
			String retValue = "" + value;
			byte[] hexByte = null;
			if(valueLong < 0){
				// substring(1) drops the '-', but the padding length still counts it, so "-05"
				// (length 3) becomes "05D" and then "005D".
				retValue = retValue.substring(1) + "D";
			}else{
				retValue = retValue.substring(0) + "F";
			}
			while((retValue.length()) < ((length/2+1)*2)){
				retValue = "0" + retValue;
			}
			hexByte = DataTools.hexStrToByte(retValue);
			System.arraycopy(hexByte, 0, data, offset, hexByte.length);			
		}
		
		/**
		 * Turns destLen bytes into 2*destLen lowercase hex characters and rebuilds a decimal
		 * string. For destLen 3, srcLen 5, scale 2 and bytes 00 12 3D, "00123d" loses its sign
		 * nibble to give "00123". A point is then inserted at 6-1-2=3, giving "001.23", and the
		 * first character is dropped, giving "01.23". Finally the 'd' turns the first character
		 * into '-', giving "-1.23".
		 */
		public String convFromPType(byte[] data,int offset){
			
			StringBuilder sb = new StringBuilder();
			for(int i=0;i<this.destLen; i++){
				String b = Integer.toHexString((int)data[offset+i]&0xff);
				if(b.length()<2){
					sb.append('0').append(b);
				}else{
					sb.append(b);
				}
			}
			// A 'd' nibble anywhere in the field counts as a negative sign.
			boolean isNegative = -1 != sb.lastIndexOf("d");
			int delLen = 1;
			sb.deleteCharAt(2*this.destLen -1);
			// An even digit count means the first nibble is padding, so it is removed and the
			// point position moves one further left.
			if(this.srcLen%2==0){
				sb.deleteCharAt(0);
				delLen = 2;
			}
			if(this.scale>0){
				sb.insert(2*this.destLen-delLen-this.scale,'.');
				sb.deleteCharAt(0);
			}
			// replace overwrites the first remaining character with '-' rather than inserting it.
			if(true == isNegative){
				sb.replace(0, 1, "-");
			}
			return sb.toString();
		}
		/**
		 * Deletes in place and steps i back after each removal, so the character that shifts into
		 * position i is still checked; value must be non-empty.
		 */
		private StringBuffer deleteIllegalChar(StringBuffer value){
			int value_len = value.length();
			int i = 0;
			if(value.charAt(0)=='-'){
				i=1;
			}
			for(i=i;i<value_len;i++){
				int tmpChar = (int)value.charAt(i);
				if((tmpChar<48||tmpChar>57)&&(tmpChar!=46)){
					value.deleteCharAt(i);
					value_len--;
					i--;
				}	
			}
			return value;			
		}
		/**
		 * Used only in the load log and includes only some of the fields.
		 */
		public String toString(){
			return keyCName + "|" + keyType + "|" + destLen
				+ "|" + srcLen + "|" + scale;
		}
	}
}
