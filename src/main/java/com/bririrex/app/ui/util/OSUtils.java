/*
 * Reads Android system properties by reflection to detect a build that sets ro.build.version.emui,
 * and compares its version against 3.1. It also opens the system Wi-Fi settings screen from the
 * current activity. The version check chains getEmuiVersion, a split on "_" or space, and
 * firstTwoSegments.
 */
package com.bririrex.app.ui.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.text.TextUtils;

import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.utils.VLog;

import java.lang.reflect.Method;
import java.util.List;

/**
 * 系统版本工具类
 * 
 */
public class OSUtils{

    /**
     * Keeps the first two dot-separated parts: "4.0.1" gives "4.0". Input that is empty or has no
     * dot gives "".
     */
    private static String firstTwoSegments(String s) {
        if (TextUtils.isEmpty(s)) {
            return "";
        }
        if (s.contains(".")) {
            String[] parts = s.split("\\.");
            if (parts.length > 0 && parts.length >= 2) {
                return parts[0] + "." + parts[1];
            }
        }else {
            return "";
        }
        return "";
    }

    /**
     * Calls the static get(key, default) of the platform's SystemProperties class by reflection;
     * the receiver argument is ignored for a static method. Any reflective failure is printed and
     * the default returned.
     */
    private static String getSystemProperty(String propName, String defaultValue) {
        try {
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method getMethod = systemPropertiesClass.getMethod("get", String.class, String.class);
            return (String) getMethod.invoke(systemPropertiesClass, propName, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    public static boolean isEmuiDevice() {
        String emuiVersion = getSystemProperty("ro.build.version.emui", "");
        return !TextUtils.isEmpty(emuiVersion);
    }

    public static String getEmuiVersion() {
        String emuiVersion = "";
        if (isEmuiDevice()) {
            emuiVersion = getSystemProperty("ro.build.version.emui", "");
        }
        return emuiVersion;
    }

    /**
     * Example: "X_4.0.1" splits on "_" into "X" and "4.0.1", which becomes 4.0 and returns true.
     * "X_3.1" gives exactly 3.1, and because the comparison is strict it returns false. A missing
     * second part or a part without a dot leaves 0, which returns false. A parse error is caught
     * and also returns false.
     */
    public static boolean isEmuiVersionAbove31() {
        try {
            String versionNumberString = getEmuiVersion();
            if (TextUtils.isEmpty(versionNumberString)) {
                return false;
            }

            String separator = versionNumberString.contains("_") ? "_" : " ";
            String[] parts = versionNumberString.split(separator);

            double libEmuiNum = 0;
            if (parts.length > 0 && parts.length >= 2) {
                String version = firstTwoSegments(parts[1]);
                if (!TextUtils.isEmpty(version)) {
                    libEmuiNum = Double.valueOf(version);
                }
            }

            if (libEmuiNum > 3.1) {
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns true only after starting the activity. No handler for the intent, or any exception,
     * gives false; that includes a null curActivity, since calling getPackageManager on null
     * throws.
     */
    public static boolean openWifiSettings() {
        try{
            Context context = VApplication.getApplication().curActivity;
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_WIFI_SETTINGS);
            List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(intent, 0);
            if (resolveInfoList != null && !resolveInfoList.isEmpty()) {
                context.startActivity(intent);
                return true;
            }
        } catch (Exception e) {
            VLog.e("OSUtils", e);
        }
        return false;
    }
}
