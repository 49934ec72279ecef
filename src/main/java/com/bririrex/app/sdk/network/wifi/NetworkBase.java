/*
 * Leaves the reachability test to subclasses and uses it in searchDevice to set a camera's online
 * flag from its ipAddress.
 */
package com.bririrex.app.sdk.network.wifi;

import com.bririrex.app.sdk.bz.device.model.CameraDevice;

/**
 * What a network manager offers for finding a camera on the network the phone is on.
 */
public abstract class NetworkBase {

    public abstract boolean isHostReachable(String host);

    /**
     * Unless the caller knows the phone is already talking to the camera, marks the device online
     * when it answers at its address.
     */
    public void searchDevice(boolean cameraWifiConnected, CameraDevice device) {
        // With the camera's Wi-Fi connected no probe runs and the flag is left as it was; it is
        // not set to true.
        if (!cameraWifiConnected) {
            device.isOnline = isHostReachable(device.ipAddress);
        }
    }
}
