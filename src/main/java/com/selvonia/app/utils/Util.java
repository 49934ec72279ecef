/*
 * Asks PackageManager for the package's info and reads the not-found exception as the negative
 * answer; no flags are requested because only existence matters.
 */
package com.selvonia.app.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class Util {

    /** True when the package is installed. */
    public static boolean checkPackage(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
