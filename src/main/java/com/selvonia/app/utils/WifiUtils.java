/*
 * Moves the whole process's traffic between networks through ConnectivityManager binding. getWIFI
 * binds to the first network with a Wi-Fi transport and get4G clears the binding. New sockets
 * follow the current binding until it changes again.
 */
package com.selvonia.app.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import com.selvonia.app.App;

/**
 * Routes the process's traffic: onto the recorder's Wi-Fi (which has no internet) or back to the default network.
 */
public class WifiUtils {

    /** Back to the system's default network (mobile data when the Wi-Fi has no internet). */
    public static void get4G() {
        bind(null);
    }

    /** Onto the Wi-Fi network, so that the recorder's address is reachable. */
    public static void getWIFI() {
        ConnectivityManager cm = manager();
        if (cm == null) {
            return;
        }
        // Takes the first Wi-Fi network in the system's list; with none, the binding is left as it
        // was.
        for (Network network : cm.getAllNetworks()) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                bind(network);
                return;
            }
        }
    }

    @SuppressWarnings("deprecation")
    private static void bind(Network network) {
        ConnectivityManager cm = manager();
        if (cm == null) {
            return;
        }
        // Uses bindProcessToNetwork from API 23 and its deprecated predecessor before that; a null
        // network removes the binding in both.
        if (Build.VERSION.SDK_INT >= 23) {
            cm.bindProcessToNetwork(network);
        } else {
            ConnectivityManager.setProcessDefaultNetwork(network);
        }
    }

    private static ConnectivityManager manager() {
        Context context = App.getContext();
        // With no application context every call does nothing.
        return context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
