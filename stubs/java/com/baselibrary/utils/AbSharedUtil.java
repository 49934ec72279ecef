// Stand-in for com.baselibrary's AbSharedUtil, which no registry serves: string values kept in
// the app's SharedPreferences, with the members the app calls.
package com.baselibrary.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class AbSharedUtil {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("ab_shared", Context.MODE_PRIVATE);
    }

    /** The stored value, or null when the key was never set (ApiHelper tests for null). */
    public static String getString(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    /** Written at once (commit) because the app may kill its own process right after. */
    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).commit();
    }

    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).commit();
    }
}
