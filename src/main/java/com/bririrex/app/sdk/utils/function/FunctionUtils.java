/*
 * Holds one static feature table loaded from an asset; initFunction fills it, and the two checks
 * look up "module.key" entries in it.
 */
package com.bririrex.app.sdk.utils.function;

import android.content.Context;

import com.bririrex.app.sdk.utils.IoUtils;
import com.bririrex.app.sdk.utils.VLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The functions this build turns on or off, read from an asset of "module.key=true|false" lines.
 * A key the asset does not name is neither supported nor refused.
 */
public class FunctionUtils {
    private static final Properties functions = new Properties();

    public static void initFunction(String assetName, Context context) {
        InputStream is = null;
        try {
            is = context.getAssets().open(assetName);
            // Cleared only after the asset has opened, so a missing asset keeps whatever was
            // loaded before.
            functions.clear();
            functions.load(is);
        } catch (IOException e) {
            VLog.e("FunctionUtils", e);
        } finally {
            IoUtils.closeSilently(is);
        }
    }

    public static boolean isSupprotFunction(String module, String key) {
        // Exact, case-sensitive match: a value such as "TRUE" counts as neither supported nor
        // refused.
        return "true".equals(functions.getProperty(module + "." + key));
    }

    public static boolean isNotSupprotFunction(String module, String key) {
        return "false".equals(functions.getProperty(module + "." + key));
    }
}
