package com.renribex.esb.ftp.utils;

public class BooleanTool {

	/** null 视为 false */
	public static boolean toBoolean(Boolean value) {
		return value != null && value;
	}

	/** "1"、"true"、"yes"、"on"（不分大小写）视为 true，其它及 null 视为 false */
	public static boolean toBoolean(String value) {
		// BooleanUtils alone does not treat "1" as true.
		return "1".equals(value) || org.apache.commons.lang3.BooleanUtils.toBoolean(value);
	}
}
