package com.bririrex.app.sdk.utils;

import android.util.Log;

/**
 * The SDK's logger.
 */
public class VLog {

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }
}
