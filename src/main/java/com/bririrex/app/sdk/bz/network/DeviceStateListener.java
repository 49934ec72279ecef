package com.bririrex.app.sdk.bz.network;

import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.network.model.CameraWifiInfo;

/**
 * Hears the phone's network change: Wi-Fi switched on or off, moved onto a camera's access point,
 * or onto another network.
 */
public interface DeviceStateListener {

    default void onWifiStateChanged(Boolean enabled) {
    }

    default void onDeviceNetworkSwitched(CameraDevice device) {
    }

    default void onOtherNetworkSwitched(CameraWifiInfo info) {
    }
}
