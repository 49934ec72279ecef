/*
 * Plain holder of the phone's Wi-Fi state and network ids, filled and read field by field
 * elsewhere; it has no logic of its own.
 */
package com.bririrex.app.sdk.bz.network.model;

import android.net.wifi.WifiInfo;

/**
 * The network the phone was on before it joined a camera, to go back to it afterwards.
 */
public class CameraWifiInfo {
    public boolean wifiEnabled;
    public boolean wifiConnected;
    public WifiInfo wifiInfo;
    public String bssid;
    public String ssid;
    public String macAddress;
    public String lastSsid;
    public String lastBssid;
    public String oldBssid;

    /**
     * The text form leaves out wifiInfo and the last and old ids.
     */
    @Override
    public String toString() {
        return "CameraWifiInfo{wifiEnabled=" + wifiEnabled + ", wifiConnected=" + wifiConnected
                + ", ssid=" + ssid + ", bssid=" + bssid + ", mac=" + macAddress + "}";
    }
}
