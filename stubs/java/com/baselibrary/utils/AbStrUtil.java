// Stand-in for com.baselibrary's AbStrUtil, which no registry serves: only isEmpty, as the app calls it.
package com.baselibrary.utils;

public class AbStrUtil {

    /** True for null or a string of only whitespace. */
    public static boolean isEmpty(String str) {
        return str == null || str.trim().length() == 0;
    }
}
