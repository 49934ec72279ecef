/*
 * Every method has an empty default, so an implementer overrides only the events it cares about.
 */
package com.bririrex.app.sdk.bz.device;

import com.bririrex.app.sdk.bz.device.model.CameraDevice;

/**
 * Hears a camera connect and disconnect, and its alarms. onDeviceConnected and
 * onDeviceDisconnected are what the device service calls; by default they pass on to
 * onConnected and onDisconnected.
 */
public interface AlarmListener {

    default void onConnected(CameraDevice device) {
    }

    default void onDisconnected(CameraDevice device) {
    }

    /**
     * Overriding this one instead of onConnected replaces the hand-off, so onConnected is then not
     * called.
     */
    default void onDeviceConnected(CameraDevice device) {
        onConnected(device);
    }

    default void onDeviceDisconnected(CameraDevice device) {
        onDisconnected(device);
    }

    default void onAlarmChanged(int alarmId, Object info) {
    }

    default void onAlarmStateChanged(int alarmId, Object info, boolean start) {
    }
}
