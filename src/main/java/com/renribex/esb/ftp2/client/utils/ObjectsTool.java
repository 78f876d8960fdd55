/*
 * Null-safe equality: two nulls are equal, and one null against a non-null value is not.
 */
package com.renribex.esb.ftp2.client.utils;

public class ObjectsTool {

	/** 两者都为null也视为相等 */
	public static boolean equals(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
