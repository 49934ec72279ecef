/*
 * Keeps one process-wide choice among three device kinds. It is null until setCurrentDevice is
 * first called.
 */
package com.selvonia.app.utils;

public class DeviceType {

    private static Devices currentDevice;


    public static void setCurrentDevice(Devices device) {
        currentDevice = device;
    }

    public static Devices getCurrentDevice() {
        return currentDevice;

    }

    public enum Devices {
        SPORT_CAMERA,
        DRIVING_RECORD,
        VR_CAMERA,
    }

}
