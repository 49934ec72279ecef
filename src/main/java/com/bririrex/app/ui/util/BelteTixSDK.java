/*
 * Holds no state: it only hands the host's Application to SdkUtils.startApp.
 */
package com.bririrex.app.ui.util;

import android.app.Application;

import com.bririrex.app.ui.util.weak.SdkUtils;

/**
 * The host app's way into the camera SDK.
 */
public class BelteTixSDK {

    public static void startCameraMoudule(Application application) {
        SdkUtils.startApp(application);
    }
}
