/*
 * Sleeps for seconds or milliseconds without throwing; an interrupt ends the sleep early and
 * re-sets the thread's interrupt flag so callers can still detect it.
 */
package com.renribex.esb.ftp.utils;

import java.util.concurrent.TimeUnit;

public class ThreadSleepUtil {

    public static void sleepSecondIngoreEx(long timeout){
        try{
            TimeUnit.SECONDS.sleep(timeout);
        }catch(InterruptedException e){
            Thread.currentThread().interrupt();
        }
    }

    public static void sleepIngoreEx(long timeout){
        try{
            TimeUnit.MILLISECONDS.sleep(timeout);
        }catch(InterruptedException e){
            Thread.currentThread().interrupt();
        }
    }
}
