/*
 * Looks up stored cameras by BSSID and turns a camera's BSSID into an int id.
 */
package com.bririrex.app.sdk.bz.wifi.filter;

import com.bririrex.app.sdk.SdkContext;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;

import java.util.Locale;

public class WifiFilter {

    /** True when a stored camera has this BSSID. */
    public static boolean isDeviceBssid(String bssid) {
        for (CameraDevice d : SdkContext.getInstance().deviceService.getDevices()) {
            // Matching is exact and case-sensitive, unlike getDevId. A null bssid argument matches
            // nothing.
            if (d.bssid != null && d.bssid.equals(bssid)) {
                return true;
            }
        }
        return false;
    }

    /** The camera's id among the SDK's files: from its BSSID, 0 when it has none. */
    public static int getDevId(CameraDevice device) {
        // Lower-casing first gives "AA:BB" and "aa:bb" one id. The id is the String hash, so it
        // may be negative.
        return device.bssid == null ? 0 : device.bssid.toLowerCase(Locale.US).hashCode();
    }
}
