/*
 * Formats durations and clock times as text, and sleeps without throwing InterruptedException.
 */
package com.bririrex.app.sdk.utils;

public class TimeUtils {

    /** A duration in ms as mm:ss, or h:mm:ss from one hour on. */
    public static String formatDurationTime(long ms) {
        // Milliseconds are truncated, not rounded: 3725999 ms becomes 3725 s, which gives
        // "1:02:05".
        long s = ms / 1000;
        return s >= 3600 ? String.format(java.util.Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(java.util.Locale.US, "%02d:%02d", s / 60, s % 60);
    }

    /** A time (ms) as yyyy-MM-dd HH:mm:ss, or with a 12-hour clock (hh) when is24Hour is false. */
    public static String formatFull(long ms, boolean is24Hour) {
        // Uses the default locale, so the AM/PM marker follows the phone's language; hh runs from
        // 01 to 12.
        return new java.text.SimpleDateFormat(is24Hour ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd hh:mm:ss a",
                java.util.Locale.getDefault()).format(new java.util.Date(ms));
    }

    /** A time (ms) as a clock: HH:mm, or hh:mm with a 12-hour clock when is24Hour is false. */
    public static String formatTimeShort(long ms, boolean is24Hour) {
        return new java.text.SimpleDateFormat(is24Hour ? "HH:mm" : "hh:mm a", java.util.Locale.getDefault())
                .format(new java.util.Date(ms));
    }

    /** Sleeps ms milliseconds; an interrupt ends the sleep early. */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again so that callers and later blocking calls still see the
            // interrupt.
            Thread.currentThread().interrupt();
        }
    }
}
