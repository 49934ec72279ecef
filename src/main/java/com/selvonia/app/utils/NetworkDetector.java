/*
 * Answers one yes/no question from ConnectivityManager. A missing service, active network or
 * capabilities object counts as offline.
 */
package com.selvonia.app.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

public class NetworkDetector {

    /** True when the active network is connected and (API 23+) validated as reaching the internet. */
    @SuppressWarnings("deprecation")
    public static boolean detect(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return false;
        }
        // Older versions offer no validation check, so a connected network is taken as online.
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        // caps is null when the network is unknown by now, which gives false.
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }
}
