/*
 * Wraps one private SharedPreferences file. get picks the typed getter from the default's class,
 * and put picks the typed setter from the value's class, so a key must be read with a default of
 * the type it was written with. init must run before get or put, or prefs is null.
 */
package com.bririrex.app.sdk.pref;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's saved settings. Keys end with their type ("_tagboolean", "_tagint", "_taglong",
 * "_tagstring"); a value is read back as the type of the default it is asked with.
 */
public class PreferenceStore {
    /** Keys of the saved Wi-Fi entry of one access point: its bssid plus the suffix. */
    public static String bssidKeySuffix = "_bssid_tagstring";
    public static String passwordKeySuffix = "_display_name_tagstring";
    /**
     * Copies of the suffixes taken at class load; changing a suffix later does not change these.
     */
    public static String bssidKey = bssidKeySuffix;
    public static String passwordKey = passwordKeySuffix;

    private static SharedPreferences prefs;

    public static void init(Context context) {
        prefs = context.getSharedPreferences("sdk_preferences", Context.MODE_PRIVATE);
    }

    /** A key never saved, or saved as another type, gives def. */
    public static Object get(String key, Object def) {
        if (!prefs.contains(key)) {
            return def;
        }
        try {
            if (def instanceof Boolean) return prefs.getBoolean(key, (Boolean) def);
            if (def instanceof Integer) return prefs.getInt(key, (Integer) def);
            if (def instanceof Long) return prefs.getLong(key, (Long) def);
            if (def instanceof Float) return prefs.getFloat(key, (Float) def);
            return prefs.getString(key, (String) def);
        } catch (ClassCastException e) {
            return def;
        }
    }

    public static void put(String key, Object value) {
        SharedPreferences.Editor editor = prefs.edit();
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) editor.putInt(key, (Integer) value);
        else if (value instanceof Long) editor.putLong(key, (Long) value);
        else if (value instanceof Float) editor.putFloat(key, (Float) value);
        else editor.putString(key, value == null ? null : value.toString());
        // apply writes to disk in the background, while get sees the new value at once.
        editor.apply();
    }
}
