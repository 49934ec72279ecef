/*
 * Owns the list of known cameras, loaded from the repository at construction, and runs connections
 * to them. A connect sends LOGON, then the base info, detail and storage commands in that order,
 * stopping at the first fault; addDevice and refreshDevice connect and then store. Connects and
 * disconnects are announced to the registered AlarmListeners plus connectListener, always from a
 * snapshot of them. Losing Wi-Fi or the camera network releases every connected camera, which
 * leaves them stored.
 */
package com.bririrex.app.sdk.bz.device.service;

import android.content.Context;

import com.bririrex.app.sdk.SdkContext;
import com.bririrex.app.sdk.bz.device.AlarmListener;
import com.bririrex.app.sdk.bz.device.dao.DeviceRepository;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.network.DeviceStateListener;
import com.bririrex.app.sdk.cmd.CommandSender;
import com.bririrex.app.sdk.cmd.CommandType;
import com.bririrex.app.sdk.msg.MsgCenter;
import com.bririrex.app.sdk.net.message.DeviceMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The device manager: the stored cameras, the current one, and their connections. Listeners of
 * its message ids register on it; AlarmListeners hear a camera connect and disconnect. The phone
 * leaving the camera's Wi-Fi (NetworkManager's listeners) ends the connections.
 */
public class DeviceConfigs extends MsgCenter implements DeviceStateListener {
    /** Set when the user cancels a connect; a running connect stops when it sees it. */
    public static boolean cancelConnect = false;

    /**
     * getDevices and getActiveDevices return this same list object, so changes made by callers
     * change this state directly.
     */
    public final List<CameraDevice> devices = new ArrayList<>();
    public final DeviceRepository deviceDao;
    /** The camera tab, told of connects and disconnects besides the registered listeners. */
    public AlarmListener connectListener;
    public final NetMonitor netMonitor = new NetMonitor();
    private final List<AlarmListener> alarmListeners = new ArrayList<>();
    /**
     * Null until setActiveDevice or a successful addDevice; releaseDevice clears it again.
     */
    private CameraDevice currentDevice;

    public DeviceConfigs(Context context) {
        deviceDao = new DeviceRepository(context);
        devices.addAll(deviceDao.queryAll());
    }

    public List<CameraDevice> getDevices() {
        return devices;
    }

    public List<CameraDevice> getActiveDevices() {
        return devices;
    }

    /** Stores every device of the list. */
    public static void saveDevList(List<CameraDevice> list) {
        // Static, so it goes through the SdkContext instance's device service rather than this
        // object; that service must already exist.
        DeviceRepository dao = SdkContext.getInstance().deviceService.deviceDao;
        for (CameraDevice d : list) {
            dao.insert(d);
        }
    }

    /** A slave camera is reached at its own address: 0 when it answers there, else 65797. */
    public int checkSlaveConnect(CameraDevice device) {
        return SdkContext.getInstance().networkDelegate.networkManager.isHostReachable(device.ipAddress) ? 0 : 65797;
    }

    /** Sends the camera the phone's time and reads its base info: 0, its fault, or 65797 when nothing answers. */
    public int queryBaseInfo(CameraDevice device) {
        return send(device, CommandType.BASE_INFO);
    }

    private static int send(CameraDevice device, CommandType type) {
        int faultNo = CommandSender.sendCmd(device, type, null).faultNo;
        // Maps a command that was never sent to 65797, so callers get the same code as when
        // nothing answers.
        return faultNo == CommandSender.FAULT_NOT_SENT ? 65797 : faultNo;
    }

    /** connect(device, connectType, flag) with the device marked as the one being connected. */
    public int connect(CameraDevice device, int level, boolean a, boolean b, boolean c) {
        // The finally clears the mark even when the connect throws, so a failed attempt does not
        // stay recorded as running.
        device.setConnecting();
        try {
            return connect(device, device.connectType, a);
        } finally {
            device.clearConnecting();
        }
    }

    /** Checks the camera's connection again and stores it. */
    public void refreshDevice(CameraDevice device) {
        connect(device, device.connectType, false);
        // The device is stored whatever the connect returned, with its connectResult and flags as
        // they now stand.
        deviceDao.insert(device);
    }

    /** The device set active, or else the first stored one; null when none is stored. */
    public CameraDevice getCurrentDevice() {
        if (currentDevice != null) {
            return currentDevice;
        }
        return devices.isEmpty() ? null : devices.get(0);
    }

    public void setActiveDevice(CameraDevice device) {
        currentDevice = device;
    }

    /**
     * Connects to the device and, when that succeeds, stores it, replacing one with the same
     * BSSID, and makes it the current one. The connect's result is left in connectResult. Its
     * folder is named before the connect, which already lists its files.
     */
    public void addDevice(CameraDevice device) {
        DeviceRepository.nameFolder(device);
        // A failed connect returns before anything is stored or replaced; listeners may still have
        // heard a connect if the logon alone succeeded.
        if (connect(device, device.connectType, false) != 0) {
            return;
        }
        // Walks backwards so removing an entry does not skip the next one; devices with a null
        // BSSID are never replaced, and a new device with a null BSSID replaces nothing.
        for (int i = devices.size() - 1; i >= 0; i--) {
            if (devices.get(i).bssid != null && devices.get(i).bssid.equals(device.bssid)) {
                devices.remove(i);
            }
        }
        devices.add(device);
        currentDevice = device;
        deviceDao.insert(device);
    }

    /** Ends the device's connection; it stays stored. A null device is ignored. */
    public void releaseDevice(CameraDevice device) {
        if (device == null) {
            return;
        }
        if (device == currentDevice) {
            currentDevice = null;
        }
        // Listeners hear a disconnect only on the change from connected to disconnected, so
        // releasing twice notifies once.
        if (device.isConnected) {
            device.isConnected = false;
            for (AlarmListener l : listeners()) {
                l.onDeviceDisconnected(device);
            }
        }
    }

    public synchronized void register(AlarmListener listener) {
        // A listener registered twice is kept once and notified once.
        if (!alarmListeners.contains(listener)) {
            alarmListeners.add(listener);
        }
    }

    public synchronized void unregister(AlarmListener listener) {
        alarmListeners.remove(listener);
    }

    /**
     * Connects to the camera at its address on the current network: logs on with its account and
     * reads its base info, its detail and its storage. Returns and keeps in connectResult 0, the
     * camera's fault (1996488789: logon refused), or 65797 when nothing answers. connectType and
     * the flag are not read here. The camera counts as connected once the logon succeeds, so the
     * card alarms the detail and storage raise come after the listeners' connect.
     */
    public int connect(CameraDevice device, int connectType, boolean flag) {
        // Example: logon gives 0 and base info gives 65797; detail and storage are skipped and
        // connectResult is 65797, yet isConnected stays true from the logon.
        int ret = send(device, CommandType.LOGON);
        // Listeners are told only when the flag changes, so connecting an already connected camera
        // does not announce it again.
        if (ret == 0 && !device.isConnected) {
            device.isConnected = true;
            for (AlarmListener l : listeners()) {
                l.onDeviceConnected(device);
            }
        }
        ret = ret != 0 ? ret : queryBaseInfo(device);
        ret = ret != 0 ? ret : send(device, CommandType.DEVICE_DETAIL);
        device.connectResult = ret != 0 ? ret : send(device, CommandType.STORAGE_INFO);
        return device.connectResult;
    }

    /** Wi-Fi lost: the cameras' connections end. */
    @Override
    public void onWifiStateChanged(Boolean enabled) {
        // enabled is a Boolean that is unboxed here, so null throws; true does nothing.
        if (!enabled) {
            onStop(false);
        }
    }

    /** The phone left the cameras' network: each connected camera is released. */
    @Override
    public void onStop(boolean connected) {
        // A copy is iterated because listener callbacks run inside the loop and may change
        // devices.
        for (CameraDevice d : new ArrayList<>(devices)) {
            if (d.isConnected) {
                releaseDevice(d);
            }
        }
    }

    /** Puts the camera into (or out of) its file download mode. */
    public void switchDownloadMode(CameraDevice device, boolean on) {
        CommandSender.sendCmd(device, CommandType.DOWNLOAD_MODE, on);
    }

    /** Asks the camera whether the clip cut for download may be fetched (fault 0x7700005d: no). */
    public DeviceMessage checkCropAudit(CameraDevice device, boolean crop) {
        return CommandSender.sendCmd(device, CommandType.CROP_AUDIT, crop);
    }

    /** Turns the camera's fast download on or off. */
    public void setSuperDownloadEnable(CameraDevice device, boolean enable) {
        CommandSender.sendCmd(device, CommandType.SUPER_DOWNLOAD, enable);
    }

    private synchronized List<AlarmListener> listeners() {
        // Copied under the lock so callbacks run outside it and can register or unregister without
        // disturbing the iteration; connectListener goes last, after the registered listeners.
        List<AlarmListener> all = new ArrayList<>(alarmListeners);
        if (connectListener != null) {
            all.add(connectListener);
        }
        return all;
    }
}
