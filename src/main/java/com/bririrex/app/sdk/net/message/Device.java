/*
 * A plain data holder: one public field, null until set.
 */
package com.bririrex.app.sdk.net.message;

/**
 * A device that takes commands. devModel selects the handlers of its commands and events.
 */
public class Device {
    public String devModel;
}
