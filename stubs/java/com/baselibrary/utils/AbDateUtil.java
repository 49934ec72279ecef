// Stand-in for com.baselibrary's AbDateUtil, which no registry serves: only getCurrentDate, as the app calls it.
package com.baselibrary.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AbDateUtil {

    /**
     * The current local time as yyyyMMddHHmmss (e.g. 20240305142107). It goes unescaped into the
     * recorder's setsystime.cgi?-time=, so it has no spaces; Locale.US keeps the digits ASCII.
     */
    public static String getCurrentDate() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }
}
