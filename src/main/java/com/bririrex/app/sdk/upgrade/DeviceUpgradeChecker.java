package com.bririrex.app.sdk.upgrade;

import com.bririrex.app.sdk.GlobalConfig;

import java.util.Locale;

/**
 * Tells camera access points by their SSID: a camera's SSID starts with one of the platform's
 * prefixes ("*" takes any SSID), compared without case.
 */
public class DeviceUpgradeChecker {

    /** The prefix the SSID starts with, or null when it is no camera's; null prefixes mean the platform's. */
    public static Object findSupportedWifi(String ssid, String[] prefixes) {
        if (ssid == null) {
            return null;
        }
        for (String prefix : prefixes == null ? GlobalConfig.platform.prefixes : prefixes) {
            if ("*".equals(prefix) || ssid.toLowerCase(Locale.US).startsWith(prefix.toLowerCase(Locale.US))) {
                return prefix;
            }
        }
        return null;
    }

    /** The camera's name: its SSID after the prefix, or null when the SSID is no camera's. */
    public static String parseDeviceName(String ssid, String[] prefixes) {
        Object prefix = findSupportedWifi(ssid, prefixes);
        if (prefix == null) {
            return null;
        }
        return "*".equals(prefix) ? ssid : ssid.substring(((String) prefix).length());
    }

    public static boolean isDeviceSsid(String ssid) {
        return findSupportedWifi(ssid, null) != null;
    }
}
