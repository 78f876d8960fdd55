package com.renribex.esb.ftp.utils;

public class BooleanTool {

	/** null 视为 false */
	public static boolean toBoolean(Boolean value) {
		return value != null && value;
	}
}
