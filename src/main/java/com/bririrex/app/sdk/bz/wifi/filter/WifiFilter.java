package com.bririrex.app.sdk.bz.wifi.filter;

import com.bririrex.app.sdk.SdkContext;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;

public class WifiFilter {

    /** True when a stored camera has this BSSID. */
    public static boolean isDeviceBssid(String bssid) {
        for (CameraDevice d : SdkContext.getInstance().deviceService.getDevices()) {
            if (d.bssid != null && d.bssid.equals(bssid)) {
                return true;
            }
        }
        return false;
    }
}
