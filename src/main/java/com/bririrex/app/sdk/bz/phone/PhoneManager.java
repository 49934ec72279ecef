/*
 * Gives the phone's identity as Android's per-device id, read through the content resolver.
 */
package com.bririrex.app.sdk.bz.phone;

import android.content.Context;
import android.provider.Settings;

/**
 * The phone the app runs on.
 */
public class PhoneManager {
    private final Context context;

    public PhoneManager(Context context) {
        this.context = context;
    }

    /** The phone's id the cameras know it by: Android's id of the phone (apps may not read the IMEI). */
    public String getImei() {
        // Read again on each call; nothing is cached.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
