package com.bririrex.app.sdk.bz.device.model;

import com.bririrex.app.sdk.bz.vod.model.PlaybackInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * One camera: its access point (ssid, bssid, the Wi-Fi key in displayName), its address on that
 * network and its connection state. A rear camera is a sub-device of the main one.
 */
public class CameraDevice {
    public String uuid;
    public String name;
    public String ssid;
    public String bssid;
    /** A second BSSID under which the camera's access point may show. */
    public String altBssid;
    /** The BSSID the phone was connected to when the camera was added. */
    public String connectedBssid;
    /** The Wi-Fi key of the camera's access point. */
    public String displayName;
    public String thirdDeviceSsid;
    public String ipAddress;
    /** 2: the camera is reached over the phone's normal network, not its own access point. */
    public int devType;
    public int connectType;
    /** Result of the last connect, 0 when it succeeded. */
    public int connectResult;
    public boolean isHiddenWifi;
    public boolean isOnline;
    public boolean isConnected;
    public boolean autoDownload;
    public PlaybackInfo playbackInfo;
    public List<CameraDevice> subDevices = new ArrayList<>();
    private CameraDevice parentDevice;

    public CameraDevice() {
    }

    public CameraDevice(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public CameraDevice getParentDevice() {
        return parentDevice;
    }

    /** The device itself, or for a sub-device the main one it belongs to. */
    public CameraDevice getMainDevice() {
        return parentDevice == null ? this : parentDevice;
    }

    /** The device whose access point the phone joins: the main device. */
    public CameraDevice getConnectDevice() {
        return getMainDevice();
    }

    public boolean hasSubDevices() {
        return subDevices != null && !subDevices.isEmpty();
    }

    @Override
    public String toString() {
        return "CameraDevice{name=" + name + ", ssid=" + ssid + ", bssid=" + bssid + ", ip=" + ipAddress
                + ", online=" + isOnline + ", connected=" + isConnected + "}";
    }
}
