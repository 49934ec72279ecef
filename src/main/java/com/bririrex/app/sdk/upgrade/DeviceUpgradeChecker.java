/*
 * Static checks on SSIDs and on CameraDevice fields. findSupportedWifi matches an SSID against a
 * prefix list, or GlobalConfig.platform.prefixes when none is given, and parseDeviceName and
 * isDeviceSsid build on it. The other methods read a device's model, version or upgrade state, or
 * a saved preference.
 */
package com.bririrex.app.sdk.upgrade;

import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.pref.PreferenceStore;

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
        // Prefixes are tried in order and the first match wins, so an early "*" hides any later
        // prefix. Both sides are lowercased with Locale.US so the result does not depend on the
        // phone's locale.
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
        // For "*" the whole SSID is the name. Otherwise the matched prefix's length is cut from
        // the SSID in its original case: prefix "cam-" with SSID "CAM-Front" gives "Front".
        return "*".equals(prefix) ? ssid : ssid.substring(((String) prefix).length());
    }

    /**
     * The kind of sport data a camera model records: 1 for SR data, 0 for normal GPS data. No model
     * in this tree is known to record SR data, so every model gives 0.
     */
    public static int getDataType(String model) {
        return 0;
    }

    /** The user skipped the upgrade offered for the camera's firmware (saved as that version). */
    public static boolean isUpgradeSkipped(CameraDevice device) {
        // The skipped version is stored under bssid + "_upgrade_skipped_tagstring"; a device with
        // a null version never counts as skipped.
        return device.version != null && device.version.equals(PreferenceStore.get(device.bssid + "_upgrade_skipped_tagstring", null));
    }

    public static boolean isDeviceSsid(String ssid) {
        return findSupportedWifi(ssid, null) != null;
    }

    /** The camera's model name, as it reports it. */
    public static String getModelName(CameraDevice device) {
        return device.model;
    }

    public static boolean isMiniOne(CameraDevice device) {
        // Compares the reported model with one exact, case-sensitive string.
        return "BelteTix miniONE".equals(getModelName(device));
    }

    /** Whether the camera serves a file over several connections at once; the miniONE does not. */
    public static boolean canMultiDownload(CameraDevice device) {
        return !isMiniOne(device);
    }

    /** A firmware upgrade is pending on the camera. */
    public static boolean isUpgrading(CameraDevice device) {
        // Any positive upgradeState counts; zero and negative values do not.
        return device.upgradeState > 0;
    }

    /**
     * Whether the firmware packs its tracks as tar.gz. No version is known to here; it only names
     * the file, since unTar reads either form.
     */
    public static boolean supportTarGz(String firmwareVersion) {
        return false;
    }
}
