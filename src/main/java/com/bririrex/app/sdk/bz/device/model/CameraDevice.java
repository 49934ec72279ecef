/*
 * Holds everything known about one camera: identity and access point data read from storage,
 * connection flags set by the device service, the camera's reported state in nested objects, and
 * its download capabilities. Front and rear cameras are linked as parent and sub-devices, and the
 * pairing questions (main device, linked device, rear camera, sub folder) all derive from
 * parentDevice and subDevices. One static field records which camera a connect is running for,
 * shared by all instances.
 */
package com.bririrex.app.sdk.bz.device.model;

import com.bririrex.app.sdk.bz.record.controller.RecordController;
import com.bririrex.app.sdk.bz.vod.model.PlaybackInfo;
import com.bririrex.app.sdk.net.download.HttpDownloader;
import com.bririrex.app.sdk.net.error.ConnectionException;
import com.bririrex.app.sdk.net.message.Device;

import java.util.ArrayList;
import java.util.List;

/**
 * One camera: its access point (ssid, bssid, the Wi-Fi key in password), its address on that
 * network and its connection state. A rear camera is a sub-device of the main one.
 */
public class CameraDevice extends Device {
    /** camType of a rear camera reached through its front camera (service port 6202). */
    public static final int CAM_TYPE_DDP = 1;
    /**
     * Static, so there is one slot for the whole process: only one running connect is recorded,
     * and the last setConnecting wins.
     */
    private static CameraDevice connectingDev;

    public String uuid;
    public String name;
    public String ssid;
    public String bssid;
    /** A second BSSID under which the camera's access point may show. */
    public String altBssid;
    /** The BSSID the phone was connected to when the camera was added. */
    public String connectedBssid;
    /** The Wi-Fi key of the camera's access point. */
    public String password;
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
    public boolean autoDownload = true;
    public PlaybackInfo playbackInfo;
    /** What the camera reports of itself. */
    public String macAddr, cid, sn, p2pUuid, model, version, orderNum, manufacturer, defaultUser, acSessionId;
    public String edogModel, edogVersion;
    public int typeCode, camStatus, btnVersion, edogStatus, totalRunTime, gpsRefresh, gsensorRefresh, syncFlag;
    /** -1 unknown, 0 up to date, else an upgrade is offered. */
    public int upgradeState;
    /** 0 card ok, 2 no card, 3 card error; else the card fault the camera reported. */
    public int sdState;
    public int camType;
    public int servicePort;
    public long testDate, avgSpeed, totalTime, totalMileage;
    public boolean detailParsed, accOn, authValid;
    public boolean supportMailMsg = true;
    /** The camera account the app logs on with, and its level. */
    public String user;
    public int level;
    /** The station (router) the camera joins: its account and BSSID. */
    public String staUser, staPassword, staBssid;
    /** The app user the camera belongs to. */
    public int userId;
    /** MAC of the master camera of an associated (slave) one. */
    public String masterMac;
    /**
     * The nested state objects are final and created here, so they are never null and are updated
     * in place rather than replaced.
     */
    public final CameraParams params = new CameraParams();
    public final StorageInfo storageInfo = new StorageInfo();
    public final LiveInfo liveInfo = new LiveInfo();
    public final SimCardParamInfo simCardParamInfo = new SimCardParamInfo();
    public final ExtInfo extInfo = new ExtInfo();
    public final RecordController recordController = new RecordController();
    public final ParamUpdater paramUpdater = new ParamUpdater();
    /**
     * subDevices starts empty and is public and non-final; hasSubDevices also checks for null in
     * case it is reassigned.
     */
    public List<CameraDevice> subDevices = new ArrayList<>();
    /**
     * Set only through setParentDevice; a non-null value marks this device as the rear camera of
     * that parent.
     */
    private CameraDevice parentDevice;

    /** Transfer channels: all are the camera's HTTP server on port 80. */
    public static final int DOWNLOAD_CHANNEL = 0, THUMB_DOWNLOAD = 1, FILE_TRANSPORT = 2;
    /** ms a transfer waits for the camera. */
    public static final int DOWNLOAD_TIMEOUT = 15000;

    /** 0: files are fetched by name; 1: by their path on the camera's card. */
    public int storageType;
    /** 0: files on the camera are deleted as a batch, 1: one by one. */
    public int devApiType;
    public int fileCount;
    /** Its folder under PathConfig.rootDir. */
    public String folderName;
    public boolean thumbEnabled = true;
    public final Capability capability = new Capability();
    public final Info info = new Info();

    /** What the camera can do for downloads. */
    public static class Capability {
        public boolean thumbSupported = true;
        /** It keeps a preview clip ("_T") beside each video. */
        public boolean thumbVideoSupported;
        /** It continues a partial download (HTTP Range). */
        public boolean resumeSupported;
    }

    /** How the camera records. */
    public static class Info {
        /** 1: a thumbnail jpg per recording; else thumbnails come in tar packages. */
        public int mode;
        public boolean specialRecord;
    }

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
        // Only one level is followed: the parent is returned as it is, without asking for its own
        // parent.
        return parentDevice == null ? this : parentDevice;
    }

    /** The device whose access point the phone joins: the main device. */
    public CameraDevice getConnectDevice() {
        return getMainDevice();
    }

    public void setParentDevice(CameraDevice parent) {
        parentDevice = parent;
    }

    /** Adds an associated (sub) device once. */
    public void addAssociation(CameraDevice device) {
        // contains uses equals, so an equal device added twice is kept once; this does not set the
        // sub-device's parent.
        if (!subDevices.contains(device)) {
            subDevices.add(device);
        }
    }

    public void setMasterMac(String mac) {
        masterMac = mac;
    }

    public boolean isMaster() {
        // Both this and isSlave read false while params.relationship is still its default 0.
        return params.relationship == 1;
    }

    public boolean isSlave() {
        return params.relationship == 2;
    }

    /** The card is being formatted. */
    public boolean isSdBusy() {
        return storageInfo.isFormatting;
    }

    /** Details are read again on the next connect. */
    public void onDisconnect() {
        // Only detailParsed is reset; isConnected and the other reported fields keep their values.
        detailParsed = false;
    }

    /** The device a connect is under way to (DeviceConfigs), null when none is. */
    public CameraDevice getConnectingDev() {
        // An instance method reading the static slot, so every device returns the same answer.
        return connectingDev;
    }

    public void setConnecting() {
        connectingDev = this;
    }

    public void clearConnecting() {
        // Clears only when this device holds the slot, so a device that finishes late cannot erase
        // a newer connect of another device.
        if (connectingDev == this) {
            connectingDev = null;
        }
    }

    public boolean hasSubDevices() {
        return subDevices != null && !subDevices.isEmpty();
    }

    /** Fetches the camera's files over a channel; fails while the camera is not connected. */
    public HttpDownloader getDownloader(int channel) throws ConnectionException {
        // Both the flag and an address are needed; a device built with the no-argument constructor
        // has no address until one is set.
        if (!isConnected || ipAddress == null) {
            throw new ConnectionException(name + " is not connected");
        }
        return new HttpDownloader("http://" + ipAddress + "/");
    }

    /** Whether a download continues a partial file. */
    public boolean downloadFlag() {
        // Resuming is decided only by the capability flag, which starts false.
        return capability.resumeSupported;
    }

    public int getDownloadTimeout() {
        return DOWNLOAD_TIMEOUT;
    }

    public boolean supportsThumbVideo() {
        return capability.thumbVideoSupported;
    }

    public boolean isSpecialRecordMode() {
        return info.specialRecord;
    }

    public boolean isActive() {
        // isActive is the same flag as isConnected.
        return isConnected;
    }

    public boolean isRearCamera() {
        return parentDevice != null;
    }

    /** The other camera of a front and rear pair, null for a single camera. */
    public CameraDevice getLinkedDevice() {
        // Example: for a rear camera this is its parent; for a front camera with rear cameras, the
        // first entry of subDevices; otherwise null.
        return parentDevice != null ? parentDevice : hasSubDevices() ? subDevices.get(0) : null;
    }

    /** One of a front and rear pair. */
    public boolean isDds() {
        return getLinkedDevice() != null;
    }

    /** Its files are kept in a sub folder of its main camera's folder. */
    public boolean isSubFolderMode() {
        // Same test as isRearCamera: only a device with a parent uses a sub folder.
        return isRearCamera();
    }

    @Override
    public String toString() {
        // The password and the reported fields are left out of the text.
        return "CameraDevice{name=" + name + ", ssid=" + ssid + ", bssid=" + bssid + ", ip=" + ipAddress
                + ", online=" + isOnline + ", connected=" + isConnected + "}";
    }
}
