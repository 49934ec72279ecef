package com.bririrex.app.sdk.utils;

import java.util.Calendar;

public class CommonUtil {

    /** True when the time (ms) falls on today's date in the phone's time zone. */
    public static boolean IsToday(long time) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        return now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
    }
}
