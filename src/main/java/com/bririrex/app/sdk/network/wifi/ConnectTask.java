/*
 * Runs one attempt to connect the phone to a camera's wifi on a VRunnable worker and reports the
 * outcome to a NetworkConnectListener. vrun stores the integer code from doConnect in result, and
 * onEnd posts notifyConnectResult(result) to the SDK context handler, so the listener callbacks
 * run on that handler's thread. doConnect waits up to about ten seconds for wifi to come on and
 * returns early when the target network already matches. Otherwise it starts a connection and
 * polls every 500 ms until the timeout, then picks a failure code from scan results, the disable
 * reason and the manager's last detailed state. The listener's onConnecting() is polled throughout
 * and ends the attempt when it returns true.
 */
package com.bririrex.app.sdk.network.wifi;

import android.net.NetworkInfo;

import com.bririrex.app.sdk.SdkContext;
import com.bririrex.app.sdk.bz.device.service.DeviceConfigs;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.network.NetworkConnectListener;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;

/**
 * 异步执行的连接摄像机任务
 * 
 */
class ConnectTask extends VRunnable {

    private static final String TAG = "NetworkMgr";

    final NetworkManager manager;
    final NetworkConnectListener listener;
    final CameraDevice device;
    final long timeout;
    /**
     * Written by vrun on the worker thread and read by the runnable that onEnd posts; it holds 0
     * until doConnect returns.
     */
    int result;

    ConnectTask(NetworkManager manager, String runnerName, final NetworkConnectListener listener,
            final CameraDevice dev, long timeout) {
        super(runnerName);
        this.manager = manager;
        this.listener = listener;
        this.device = dev;
        this.timeout = timeout;
    }

    /**
     * Returns 65792 when the target network is reached. It returns 65801 as soon as
     * listener.onConnecting() returns true or DeviceConfigs.cancelConnect is set, another code for
     * each failure path, and 65808 for any exception.
     */
    int doConnect() {
        try {
            if (!manager.wifiManager.isWifiEnabled()) {
                // After asking for wifi to be enabled, polls every 500 ms and gives up after 10000
                // ms, which is roughly twenty checks; the loop can end with wifi still off.
                long beginTime = System.currentTimeMillis();
                manager.wifiHelper.enableWifi();
                while (true) {
                    if (listener.onConnecting()) {
                        return 65801;
                    }
                    if (manager.wifiManager.isWifiEnabled()) {
                        break;
                    }
                    TimeUtils.sleep(500);
                    if (System.currentTimeMillis() - beginTime
                            >= 10000) {
                        break;
                    }
                }
            }

            if (listener.onConnecting()) {
                return 65801;
            }
            // Checked again because the wait loop can also end on its time limit.
            if (!manager.wifiManager.isWifiEnabled()) {
                VLog.v(TAG, "wait wifi enable failed.");
                return 65799;
            }

            // 已经连接了的不需要在走连接逻辑
            if (device.devType == 2) {
                // For devType 2 any safe wifi connection counts as success, and the manager
                // restores the saved original network instead of joining the device ssid. Other
                // types must match bssid, ssid and IP address.
                if (manager.wifiHelper.isWifiConnectedSafely()) {
                    return 65792;
                }
                manager.restoreOriginalNetwork(true);
            } else {
                if (manager.wifiHelper.checkCameraWifiMatch(device.bssid, device.ssid, device.ipAddress)) {
                    return 65792;
                }

                manager.wifiHelper.connectToWifi(device.ssid,
                        device.password, 3);
            }

            // 超时检测
            long beginTime = System.currentTimeMillis();
            int wait = 0;
            // maxScanTimes counts loop passes, not scans. With the 500 ms sleep, 12 allows about 6
            // s and 40 about 20 s before an unmatched ssid ends the wait. For a visible network a
            // scan is started and one extra connect attempt is armed.
            int maxScanTimes = 12;
            boolean isHiddenWifi = device.isHiddenWifi;
            boolean markConnecting = false;
            if (!isHiddenWifi) {
                manager.wifiHelper.startScanWithRetry();
                maxScanTimes = 40;
                markConnecting = true;
            }
            // With the 20000 ms timeout from connectDevice this is about 40 passes, so for a
            // visible network (limit 40) the early break matters mainly with longer timeouts such
            // as the 40000 ms from connectLastDevice.
            while (System.currentTimeMillis() - beginTime < timeout) {
                if (listener.onConnecting()) {
                    return 65801;
                }
                if (DeviceConfigs.cancelConnect) {
                    return 65801;
                }
                wait++;
                VLog.v(TAG, "wifi don't connected, wait "
                        + (System.currentTimeMillis() - beginTime));
                if (device.devType == 2) {
                    // 已经连接了
                    if (manager.wifiHelper.isWifiConnectedSafely()) {
                        return 65792;
                    }
                } else {
                    // Every fifth pass (wait 5, 10, 15 and so on) asks WifiHandler to connect the
                    // saved configuration for the ssid again.
                    if (wait % 5 == 0) {
                        manager.wifiHelper.connectSavedWifi(device.ssid);
                    }
                    boolean connected = manager.wifiHelper.isCurrentSsid(device.ssid);
                    // Ends the wait when the pass count exceeds the limit and the current ssid is
                    // still not the device's. For example, a hidden network gives up on pass 13,
                    // after about 6.5 s.
                    if (wait > maxScanTimes && !connected) {
                        break;
                    }
                    // 已经连接了
                    if (manager.wifiHelper.checkCameraWifiMatch(device.bssid, device.ssid,
                            device.ipAddress)) {
                        return 65792;
                    }
                    // Issues one more connectToWifi for a visible network once more than 20 passes
                    // have gone by without the ssid. Clearing markConnecting keeps it to a single
                    // retry.
                    if (markConnecting
                            && !connected && wait > (maxScanTimes / 2)) {
                        // 再发起一次连接
                        manager.wifiHelper.connectToWifi(device.ssid,
                                device.password, 3);
                        markConnecting = false;
                    }

                }
                TimeUtils.sleep(500);
            }
            // 连接失败判断
            if (!manager.wifiHelper.hasScannedSsid(device.ssid)) {
                // 没搜索到指定热点
                return 65797;
            }
            if (3
                    == manager.wifiHelper
                            .getDisableReason(device.ssid)) {
                // 密码错误
                return 65794;
            }
            if (NetworkInfo.DetailedState.OBTAINING_IPADDR == manager.detailedState) {
                // DhcpFailure
                return 65795;
            }
            if (NetworkInfo.DetailedState.AUTHENTICATING == manager.detailedState) {
                // Authentication error
                return 65793;
            }
            return 65796;

        } catch (Exception e) {
            VLog.e(TAG, "connect wifi exception.", e);
            return 65808;
        }
    }

    /**
     * Gives the listener the code first, then onException for any code other than 65792, then
     * onConnectResult with the connected flag and whether wifi is up now. For devType 2 a failure
     * code is still reported as connected when wifi or mobile data is up. The finally block sends
     * the device-switch notice, with last set to true, whenever connected ended true, using its
     * value at the moment any listener call threw.
     */
    void notifyConnectResult(int uCode) {
        boolean connected = 65792 == uCode;
        try {
            listener.setUCode(uCode);
            if (!connected) {
                listener.onException(listener.getUCode());
            }

            if (!connected && device.devType == 2) {
                connected = manager.wifiHelper.isWifiConnectedSafely()
                        || manager.isMobileNetworkConnected();
            }
            VLog.i(TAG, device.ssid + " is connected?" + connected + " errcode:"
                    + uCode);

            listener.onConnectResult(connected, connected
                    || manager.wifiHelper.isWifiConnectedNow());
        } catch (Exception e) {
            VLog.e(TAG, "");
        } finally {
            if (connected) {
                manager.notifyDeviceSwitch(true, device);
            }
        }
    }

    @Override
    protected void onEnd() {
        // 通过SDK上下文的handler回调连接结果，失败时稍后重试一次
        try {
            SdkContext.getInstance().handler.post(new Runnable() {
                @Override
                public void run() {
                    notifyConnectResult(result);
                }
            });
        } catch (Exception ex) {
            // The retry waits 100 ms and posts once more; if that also throws, the result never
            // reaches the listener.
            TimeUtils.sleep(100);
            try {
                SdkContext.getInstance().handler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyConnectResult(result);
                    }
                });
            } catch (Exception e) {
                // no operation
            }
        }
    }

    @Override
    public void vrun() {
        result = doConnect();
    }

}
