/*
 * Returns the given fallback when a value is null and the value itself otherwise; the int and long
 * overloads unbox the result for callers.
 */
package com.renribex.esb.ftp.utils;

public class NullDefTool {
    public static int defNull(Integer value, int def){
        if(value == null)return def;
        return value;
    }

    public static long defNull(Long value, long def){
        if(value == null)return def;
        return value;
    }

    public static String defNull(String value, String def){
        if(value == null)return def;
        return value;
    }
    
    public static <T> T defNull(T value, T def){
        if(value == null)return def;
        return value;
    }
}
