/*
 * Matches a camera to the Wi-Fi helper's current scan list by BSSID and records the result on the
 * CameraDevice itself.
 */
package com.bririrex.app.sdk.utils.iovudp;

import com.bririrex.app.sdk.SdkContext;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.wifi.WifiHandler;

import java.util.List;

/**
 * Wi-Fi look-ups for a camera: whether its access point is in the last scan, and the name under
 * which the scan shows it.
 */
public class IOVWifiUtils {

    /** Marks the device online when its BSSID is in the last scan, and says so. */
    public static boolean wifiIsNearby(CameraDevice device) {
        // Overwrites isOnline either way, so a camera missing from the scan is marked offline.
        device.isOnline = findEntry(device) != null;
        return device.isOnline;
    }

    /**
     * Keeps in thirdDeviceSsid the SSID under which the scan shows the device's access point when
     * it differs from the device's own SSID; rescan first asks for a fresh scan list.
     */
    public static void getThirdPartyWifi(CameraDevice device, boolean rescan) {
        WifiHandler wifi = SdkContext.getInstance().networkDelegate.networkManager.wifiHelper;
        if (rescan) {
            wifi.getScanResultList();
        }
        WifiHandler.WifiEntry entry = findEntry(device);
        // When there is no match, or its SSID equals device.ssid, thirdDeviceSsid keeps its
        // earlier value; it is never cleared here.
        if (entry != null && !entry.ssid.equals(device.ssid)) {
            device.thirdDeviceSsid = entry.ssid;
        }
    }

    /**
     * Linear search that returns the first entry whose BSSID equals the device's, or null when
     * none does or the list is empty.
     */
    private static WifiHandler.WifiEntry findEntry(CameraDevice device) {
        List<WifiHandler.WifiEntry> list =
                SdkContext.getInstance().networkDelegate.networkManager.wifiHelper.getWifiList();
        for (WifiHandler.WifiEntry entry : list) {
            if (entry.bssid.equals(device.bssid)) {
                return entry;
            }
        }
        return null;
    }
}
