/*
 * A plain holder: both fields are Object, so any value fits and nothing is checked.
 */
package com.bririrex.app.sdk.net.message;

/**
 * A command on its way to a device: target is the device, param the command's argument.
 */
public class DeviceRequest {
    public Object target;
    public Object param;
}
