package com.bririrex.app.sdk.utils;

public class TimeUtils {

    /** Sleeps ms milliseconds; an interrupt ends the sleep early. */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
