package com.bririrex.app.sdk.utils;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** Drops every double quote, so "\"cam\"" gives "cam". */
    public static String removeDoubleQue(String s) {
        return s == null ? null : s.replace("\"", "");
    }
}
