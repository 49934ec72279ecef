/*
 * Plain holder; every field, the logon time included, is kept as text.
 */
package com.bririrex.app.sdk.bz.device.model;

/**
 * A phone logged on to a camera.
 */
public class DeviceLogonInfo {
    public String deviceName, imei, logonTime, position;
}
