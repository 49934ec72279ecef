// Stand-in for com.smarttop.library's LogUtil, which no registry serves: debug logging through android.util.Log.
package com.smarttop.library.utils;

import android.util.Log;

public class LogUtil {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
