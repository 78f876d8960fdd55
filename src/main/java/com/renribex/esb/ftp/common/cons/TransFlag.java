/*
 * Holds bit flags for transfer options, OR-ed into one int, and tests each bit by reading
 * characters from the flag's binary string.
 */
package com.renribex.esb.ftp.common.cons;

/**
 * 传输标志位
 */
public class TransFlag 
{
    public static final int NON = 0;        // 00000000
    public static final int SEC = 1;        // 00000001
    public static final int CMP = 1 << 1;   // 00000010
    public static final int ASY = 1 << 2;   // 00000100

    /**
     * 是否加密传输
     */
    public static boolean isSec(int flag) {
        boolean b = false;
        String s = Integer.toBinaryString(flag);
        // The last character is bit 0; for flag 3 (SEC|CMP) the string is "11", so this returns
        // true.
        if ('1' == s.charAt(s.length() - 1)) {
            b = true;
        }
        return b;
    }

    /**
     * 是否压缩传输
     */
    public static boolean isCmp(int flag) {
        boolean b = false;
        String s = Integer.toBinaryString(flag);
        // The length check keeps charAt in range: flag 1 gives "1", so compression reads false.
        if (s.length() > 1 && '1' == s.charAt(s.length() - 2)) {
            b = true;
        }
        return b;
    }

    /**
     * 是否异步传输
     */
    public static boolean isAsy(int flag) {
        boolean b = false;
        String s = Integer.toBinaryString(flag);
        // For flag 4 (ASY) the string is "100", whose third character from the end is '1'.
        if (s.length() > 2 && '1' == s.charAt(s.length() - 3)) {
            b = true;
        }
        return b;
    }
}
