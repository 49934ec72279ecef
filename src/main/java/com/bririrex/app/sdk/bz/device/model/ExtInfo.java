/*
 * Plain holder of three integers the camera reports; all start at 0.
 */
package com.bririrex.app.sdk.bz.device.model;

/**
 * A camera's protocol version, Wi-Fi mode (0 access point only, 1 station, 2 both) and network type.
 */
public class ExtInfo {
    public int protocolVersion, wifiMode, netType;
}
