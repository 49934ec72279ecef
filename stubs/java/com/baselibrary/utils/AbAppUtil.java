// Stand-in for com.baselibrary's AbAppUtil, which no registry serves: only isWifi, as the app calls it.
package com.baselibrary.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class AbAppUtil {

    /**
     * True when the phone is connected to a Wi-Fi network. The Wi-Fi network itself is asked,
     * not the default one: a recorder's Wi-Fi has no internet, so mobile data may stay default.
     * Needs ACCESS_NETWORK_STATE.
     */
    public static boolean isWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }
}
