/*
 * Decides whether a Wi-Fi network is a camera's by matching BSSID or SSID against the target set
 * by switchWifi and against the stored camera list, and forwards network events to SDK listeners.
 * It builds the NetworkManager and PhoneMonitor and passes itself to the manager. The devices list
 * is the caller's own list, not a copy, so cameras added there are seen here.
 */
package com.bririrex.app.sdk.bz.network;

import android.content.Context;

import com.bririrex.app.sdk.SdkContext;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.network.wifi.NetworkDispatcher;
import com.bririrex.app.sdk.network.wifi.NetworkManager;

import java.util.List;

/**
 * The phone side of the network: which networks are cameras', the access point being joined,
 * and the network events NetworkManager raises, passed on to the SDK's message centre.
 */
public class NetworkDelegate {
    public final NetworkDispatcher dispatcher = new NetworkDispatcher();
    /** The stored cameras (the device manager's list). */
    public final List<CameraDevice> devices;
    /** The camera connectLastDevice goes back to. */
    public CameraDevice lastDevice;
    public final NetworkManager networkManager;
    /** The phone's battery, shown in the player screens. */
    public final PhoneMonitor phoneMonitor;
    /** The player screens offer a full-screen button; the video then fills the whole screen. */
    public static boolean fullScreenAdaptEnabled = true;
    /** Full screen stretches the video to 16:9 over the whole screen height. */
    public static boolean isFullScreenFill;
    private String targetBssid;
    private String targetSsid;

    public NetworkDelegate(Context context, List<CameraDevice> devices) {
        this.devices = devices;
        networkManager = new NetworkManager(this, context);
        phoneMonitor = new PhoneMonitor(context);
    }

    /**
     * Names the camera access point the phone is about to join, so that joining it counts as a
     * device network and not as a network to come back to.
     */
    public void switchWifi(String bssid, String ssid) {
        // The target stays until the next switchWifi; passing nulls clears it, since a null target
        // never matches in isDeviceWifiInfo.
        targetBssid = bssid;
        targetSsid = ssid;
    }

    /** True for the access point being joined and for any stored camera's. */
    public boolean isDeviceWifiInfo(String bssid, String ssid) {
        // Either value alone is enough, so a known SSID seen with a different BSSID still counts
        // as the camera's.
        if ((bssid != null && bssid.equals(targetBssid)) || (ssid != null && ssid.equals(targetSsid))) {
            return true;
        }
        // Null inputs never match, because the lookups call equals on the stored non-null values.
        return getDeviceByBssid(bssid) != null || getDeviceBySsid(ssid) != null;
    }

    public CameraDevice getDeviceBySsid(String ssid) {
        // Returns the first stored camera with that SSID, so a later duplicate is never found.
        for (CameraDevice d : devices) {
            if (d.ssid != null && d.ssid.equals(ssid)) {
                return d;
            }
        }
        return null;
    }

    public CameraDevice getDeviceByBssid(String bssid) {
        for (CameraDevice d : devices) {
            if (d.bssid != null && d.bssid.equals(bssid)) {
                return d;
            }
        }
        return null;
    }

    public void notifyEvent(int what, Object data) {
        // Events share the msgCenter used by LocationTracker's track messages, told apart by what.
        SdkContext.getInstance().msgCenter.notifyMsg(what, data);
    }
}
