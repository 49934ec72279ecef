/*
 * Reads the phone's 12/24-hour setting through Android's DateFormat and gives it as the number 12
 * or 24.
 */
package com.bririrex.app.sdk.common;

import android.text.format.DateFormat;

import com.bririrex.app.VApplication;

/**
 * How the camera shows the time it is given: 24 or 12 hours, as the phone does.
 */
public class ParamFormat {

    public static int getFormat() {
        return DateFormat.is24HourFormat(VApplication.getContext()) ? 24 : 12;
    }
}
