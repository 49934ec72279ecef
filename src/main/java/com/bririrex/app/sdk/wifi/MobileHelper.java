/*
 * Stores the Context and ConnectivityManager it is built with in final fields, for the mobile-data
 * side of the network helpers.
 */
package com.bririrex.app.sdk.wifi;

import android.content.Context;
import android.net.ConnectivityManager;

/**
 * The phone's mobile-data side of the network.
 */
public class MobileHelper {
    private final Context context;
    private final ConnectivityManager connectivityManager;

    public MobileHelper(Context context, ConnectivityManager connectivityManager) {
        this.context = context;
        this.connectivityManager = connectivityManager;
    }
}
