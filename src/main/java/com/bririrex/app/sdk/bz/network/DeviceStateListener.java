/*
 * Every method has a default, mostly empty, so implementers override only what they need, while
 * the two switch callbacks forward to the finer ones. Overriding onDeviceNetworkSwitched or
 * onOtherNetworkSwitched without calling the default skips those forwards.
 */
package com.bririrex.app.sdk.bz.network;

import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.network.model.CameraWifiInfo;

/**
 * Hears the phone's network change: Wi-Fi switched on or off, moved onto a camera's access point,
 * or onto another network. Joining a camera counts as that camera connecting (onDeviceConnected);
 * leaving for another network as an event (onDeviceEvent) that stops the camera's transfers (onStop).
 */
public interface DeviceStateListener {

    default void onWifiStateChanged(Boolean enabled) {
    }

    default void onDeviceNetworkSwitched(CameraDevice device) {
        onDeviceConnected(device);
    }

    default void onOtherNetworkSwitched(CameraWifiInfo info) {
        onDeviceEvent(info);
        // The event is delivered before the stop, with connected always false here.
        onStop(false);
    }

    default void onDeviceConnected(CameraDevice device) {
    }

    default void onDeviceEvent(CameraWifiInfo info) {
    }

    default void onStop(boolean connected) {
    }
}
