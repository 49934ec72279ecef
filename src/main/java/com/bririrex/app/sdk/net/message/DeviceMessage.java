/*
 * A plain data holder; faultNo starts at 0, so a reply never filled in reads as success.
 */
package com.bririrex.app.sdk.net.message;

/**
 * A device's reply to a command: faultNo 0 when it succeeded, else the fault; cusObj holds what a
 * reply parser made of it.
 */
public class DeviceMessage {
    public Device device;
    public int faultNo;
    public Object cusObj;
}
