package com.bririrex.app.sdk.bz.device.service;

import android.content.Context;

import com.bririrex.app.sdk.SdkContext;
import com.bririrex.app.sdk.bz.device.AlarmListener;
import com.bririrex.app.sdk.bz.device.dao.DeviceRepository;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.msg.MsgCenter;

import java.util.ArrayList;
import java.util.List;

/**
 * The device manager: the stored cameras, the current one, and their connections. Listeners of
 * its message ids register on it; AlarmListeners hear a camera connect and disconnect.
 */
public class DeviceConfigs extends MsgCenter {
    /** Set when the user cancels a connect; a running connect stops when it sees it. */
    public static boolean cancelConnect = false;

    public final List<CameraDevice> devices = new ArrayList<>();
    public final DeviceRepository deviceDao;
    /** The camera tab, told of connects and disconnects besides the registered listeners. */
    public AlarmListener connectListener;
    private final List<AlarmListener> alarmListeners = new ArrayList<>();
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

    /** Stores the device, replacing one with the same BSSID, and makes it the current one. */
    public void addDevice(CameraDevice device) {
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
        if (device.isConnected) {
            device.isConnected = false;
            for (AlarmListener l : listeners()) {
                l.onDeviceDisconnected(device);
            }
        }
    }

    public synchronized void register(AlarmListener listener) {
        if (!alarmListeners.contains(listener)) {
            alarmListeners.add(listener);
        }
    }

    public synchronized void unregister(AlarmListener listener) {
        alarmListeners.remove(listener);
    }

    /**
     * Connects to the camera at its address on the current network: it counts as connected when
     * it answers there. Returns and keeps in connectResult 0, or 65797 when nothing answers.
     * connectType and the flag are not read here.
     */
    public int connect(CameraDevice device, int connectType, boolean flag) {
        boolean ok = SdkContext.getInstance().networkDelegate.networkManager.isHostReachable(device.ipAddress);
        device.connectResult = ok ? 0 : 65797;
        if (ok && !device.isConnected) {
            device.isConnected = true;
            for (AlarmListener l : listeners()) {
                l.onDeviceConnected(device);
            }
        }
        return device.connectResult;
    }

    private synchronized List<AlarmListener> listeners() {
        List<AlarmListener> all = new ArrayList<>(alarmListeners);
        if (connectListener != null) {
            all.add(connectListener);
        }
        return all;
    }
}
