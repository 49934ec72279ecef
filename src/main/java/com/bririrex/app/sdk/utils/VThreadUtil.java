/*
 * Sleeps the calling thread by delegating to TimeUtils.sleep.
 */
package com.bririrex.app.sdk.utils;

public class VThreadUtil {

    public static void sleep(long ms) {
        TimeUtils.sleep(ms);
    }
}
