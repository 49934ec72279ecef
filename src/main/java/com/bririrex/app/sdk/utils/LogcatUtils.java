/*
 * Logs a message at debug level through VLog, together with a stack trace of where printStack was
 * called.
 */
package com.bririrex.app.sdk.utils;

import android.util.Log;

public class LogcatUtils {

    /** Logs msg with the calling stack, to see who asked for a network change. */
    public static void printStack(String tag, String msg) {
        VLog.d(tag, msg + "\n" + Log.getStackTraceString(new Throwable()));
    }
}
