/*
 * Parses text to int or long, falling back to a default on null, empty or unparsable input, and
 * turns values into strings while keeping null as null unless a default is given.
 */
package com.renribex.esb.ftp.utils;

public class StringTool {

    public static int toInt(String text){
        return toInteger(text, 0);
    }

    /**
     * The int default is boxed here, so toInteger never returns null on this path and unboxing the
     * result cannot fail.
     */
    public static int toInt(String text, int def){
        return toInteger(text, def);
    }

    public static Integer toInteger(String text){
        return toInteger(text, null);
    }

    public static Integer toInteger(String text, Integer def){
        // Null and empty text return the default without parsing; text with spaces, such as " 12",
        // makes Integer.valueOf fail and so also yields the default.
        if(text == null || text.length() == 0)return def;
        try{
            return Integer.valueOf(text);
        }catch(NumberFormatException e){
            return def;
        }
    }

    /**
     * Same route as toInt but through Long.valueOf, so "9999999999" parses here while toInteger
     * would overflow and return its default.
     */
    public static long tolong(String text){
        return toLong(text, 0L);
    }

    public static long tolong(String text, long def){
        return toLong(text, def);
    }

    public static Long toLong(String text){
        return toLong(text, null);
    }

    public static Long toLong(String text, Long def){
        if(text == null || text.length() == 0)return def;
        try{
            return Long.valueOf(text);
        }catch(NumberFormatException e){
            return def;
        }
    }

    public static String toString(Integer value){
        if(value == null)return null;
        return value.toString();
    }

    public static String toString(Long value){
        if(value == null)return null;
        return value.toString();
    }

    public static String toString(Boolean value){
        if(value == null)return null;
        return value.toString();
    }

    public static String toString(Object value){
        return toString(value, null);
    }

    public static String toString(Object value, String def){
        if(value == null)return def;
        return value.toString();
    }

    public static boolean isNotTrimEmpty(String text){
        return text != null && text.trim().length() > 0;
    }
}
