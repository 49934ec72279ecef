/*
 * Thin static wrappers over android.util.Log, one per level, so the SDK's logging goes through a
 * single class that can be changed in one place.
 */
package com.bririrex.app.sdk.utils;

import android.util.Log;

/**
 * The SDK's logger.
 */
public class VLog {

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, Throwable t) {
        // Logs the throwable's toString as the message, with its stack trace attached.
        Log.e(tag, String.valueOf(t), t);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
