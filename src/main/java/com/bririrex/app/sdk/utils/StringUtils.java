/*
 * String checks that accept null, and an in-place sort of a string list.
 */
package com.bririrex.app.sdk.utils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** "" for null and for the text "null" (a JSON null read as a string), else the text. */
    public static String removeNull(String s) {
        return s == null || "null".equals(s) ? "" : s;
    }

    /** Drops every double quote, so "\"cam\"" gives "cam". */
    public static String removeDoubleQue(String s) {
        return s == null ? null : s.replace("\"", "");
    }

    /** True when both are null or equal. */
    public static boolean isEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** True for a non-empty string of digits only. */
    public static boolean isNumeric(String s) {
        // Only ASCII digits match, with no sign, decimal point or spaces, so "-1" and "1.5" give
        // false.
        return !isEmpty(s) && s.matches("[0-9]+");
    }

    /** Sorts the list in place, ascending or descending. */
    public static void sort(List<String> list, boolean ascending) {
        // Natural order compares UTF-16 code units and is case-sensitive, so "B" sorts before "a".
        Collections.sort(list, ascending ? Comparator.<String>naturalOrder() : Comparator.<String>reverseOrder());
    }
}
