/*
 * Answers whether downloads may start now by checking the active network's transport, and combines
 * that with the user's auto-download setting.
 */
package com.bririrex.app.sdk.bz.device.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.bririrex.app.sdk.SdkContext;

/**
 * Whether the phone's network allows camera downloads: they go over Wi-Fi (the camera's access
 * point), never over mobile data.
 */
public class NetMonitor {

    public boolean canDownload() {
        ConnectivityManager cm = (ConnectivityManager) SdkContext.getInstance().appContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service or no active network yields no capabilities, and both cases give
        // false.
        NetworkCapabilities caps = cm == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    /** Downloading by itself is on in the settings and the network allows it. */
    public boolean isAutoDownAllowed() {
        // The setting is checked first, so the network is queried only when it is on.
        return SdkContext.getInstance().configService.settings.isAutoDownFileOnWifi && canDownload();
    }
}
