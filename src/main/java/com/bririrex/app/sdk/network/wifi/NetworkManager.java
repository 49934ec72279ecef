/*
 * Tracks the phone's wifi and mobile state for the SDK and moves the phone between camera wifi
 * networks and the network it was on before. start must run first: it gets the system services,
 * creates WifiHandler and MobileHelper around the shared networkRecord, and registers a broadcast
 * receiver. That receiver stores detailedState, reads scan results, records the original network
 * and forwards event codes to the delegate. connectDeviceWithTimeout hands connection work to
 * ConnectTask, which reads wifiManager, wifiHelper and detailedState directly, while
 * recordOriginalNetwork and restoreOriginalNetwork save the prior network and return to it.
 * Registered DeviceStateListeners get switch notices through notifyNetworkChange, and
 * probeInternet tests internet access with an HTTP request off the main thread.
 */
package com.bririrex.app.sdk.network.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkContext;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.network.DeviceStateListener;
import com.bririrex.app.sdk.bz.network.NetworkConnectListener;
import com.bririrex.app.sdk.bz.network.NetworkDelegate;
import com.bririrex.app.sdk.wifi.MobileHelper;
import com.bririrex.app.sdk.wifi.WifiHandler;
import com.bririrex.app.sdk.bz.network.model.CameraWifiInfo;
import com.bririrex.app.sdk.bz.network.model.ConnectSession;
import com.bririrex.app.sdk.bz.wifi.filter.WifiFilter;
import com.bririrex.app.sdk.upgrade.DeviceUpgradeChecker;
import com.bririrex.app.sdk.utils.LogcatUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VTimer;

import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.TimerTask;

/**
 * wifi接入管理
 */
public class NetworkManager extends NetworkBase {

    private final static String TAG = "NetworkMgr";
    /**
     * Guarded by its own monitor in addListener, removeListener and notifyNetworkChange;
     * addListener refuses nulls and duplicates.
     */
    private ArrayList<DeviceStateListener> listeners;
    private Context context;
    private NetworkDelegate delegate;
    public WifiHandler wifiHelper;
    public MobileHelper mobileHelper;
    /**
     * Package-visible so ConnectTask can query it directly; null until start runs, and only
     * isCameraWifiConnected checks for that.
     */
    WifiManager wifiManager;
    private ConnectivityManager connectivityManager;
    /**
     * Snapshot of the network to return to. The same instance is handed to WifiHandler in start
     * and to listeners with action 3, so recordOriginalNetwork updates it in place rather than
     * replacing it.
     */
    private CameraWifiInfo networkRecord;
    /**
     * Last detailed state from a NETWORK_STATE_CHANGED broadcast, written in onReceive without
     * locking; ConnectTask reads it to choose a failure code, and it is null until the first such
     * broadcast.
     */
    NetworkInfo.DetailedState detailedState;
    /**
     * Time of the last accepted refresh, used by refreshWifiState to throttle scan handling.
     */
    private long lastScanTime;
    private NetworkDispatcher dispatcher;
    private VTimer checkTimer;
    /**
     * Counts restoreOriginalNetwork calls that got past its early returns; it decides which of
     * them may notify listeners.
     */
    private int callCount = 0;
    /**
     * Last action passed on to listeners, starting at 1; notifyDeviceSwitch reads it to skip a
     * repeated action-2 notice.
     */
    private int networkSwitchAction = 1;
    /**
     * Starts as a session for a null device so cancel and isRunning work before connectLastDevice
     * creates a real one.
     */
    private ConnectSession connectSession = new ConnectSession(null);

    public NetworkManager(NetworkDelegate delegate, Context context) {
        super();
        this.delegate = delegate;
        this.context = context;
        this.dispatcher = delegate.dispatcher;
        this.listeners = new ArrayList<>();
    }

    /**
     * Replaces any pending check with one that runs 5000 ms later and repeats the CONNECTED-branch
     * test. If the network is not a device network and some network is up, the current network is
     * recorded and announced as action 3. It uses the bssid and ssid captured when the broadcast
     * arrived.
     */
    private void scheduleInternetCheck(final String bssid, final String ssid) {
        cancelCheckTimer();
        this.checkTimer = new VTimer("check_internet");
        checkTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                VLog.d(TAG, "phoneMgr.isDeviceWifiInfo(bssid, ssid)" + delegate.isDeviceWifiInfo(bssid, ssid));
                VLog.d(TAG, "isInternetConnected()" + isNetworkConnected());
                if (!delegate.isDeviceWifiInfo(bssid, ssid)) {
                    if (isNetworkConnected()) {
                        recordOriginalNetwork();
                        notifyNetworkChange(3, networkRecord);
                    }
                }
            }
        }, 5000);
    }

    /**
     * Reports a VPN when any interface that is up and has at least one address is named tun0 or
     * ppp0. A null interface list or any error gives false.
     */
    public static boolean isVpnUsed() {
        try {
            Enumeration<NetworkInterface> niList = NetworkInterface.getNetworkInterfaces();
            if (niList != null) {
                for (NetworkInterface intf : Collections.list(niList)) {
                    if (!intf.isUp() || intf.getInterfaceAddresses().size() == 0) {
                        continue;
                    }

                    VLog.d(TAG, "isVpnUsed() NetworkInterface Name: " + intf.getName());
                    if ("tun0".equals(intf.getName()) || "ppp0".equals(intf.getName())) {
                        return true; // The VPN is up
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return false;
    }

    private void cancelCheckTimer() {
        if (null != checkTimer) {
            checkTimer.cancel();
            checkTimer = null;
        }
    }

    /**
     * Opens the URL with 500 ms connect and read timeouts and keeps the status code, which stays 0
     * if the request fails. The accessors are synchronized because probeInternet reads the code
     * from another thread after join.
     */
    private class InternetProbe implements Runnable {
        private String url;
        private int responseCode;

        public InternetProbe(String url) {
            this.url = url;
        }

        public synchronized int getResponseCode() {
            return responseCode;
        }

        public synchronized void setResponseCode(int responseCode) {
            VLog.v(TAG, "responseCode = " + responseCode);
            this.responseCode = responseCode;
        }

        @Override
        public void run() {
            VLog.v(TAG, "Connection start");
            try {
                URL urls = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) urls.openConnection();
                connection.setConnectTimeout(500);
                connection.setReadTimeout(500);
                setResponseCode(connection.getResponseCode());
            } catch (Exception e) {
                e.printStackTrace();
            }
            VLog.v(TAG, "Connection end");
        }
    }

    /**
     * Allows one refresh per 2000 ms: a scan broadcast at t=0 refreshes, one at t=1500 is ignored,
     * and one at t=2100 refreshes again. Each refresh reads scan results and sends event 131587.
     */
    private void refreshWifiState() {
        long curTime = System.currentTimeMillis();
        if ((curTime - lastScanTime) > 2000) {
            lastScanTime = curTime;
            wifiHelper.getScanResultList();
            delegate.notifyEvent(131587, null);
        }
    }

    private void cancelConnectSession() {
        this.connectSession.cancel();
    }

    /**
     * Returns the network id only while the phone is connected to the given bssid, compared after
     * unquoting. Empty input or any other bssid gives -1, which removeNetwork ignores.
     */
    public int getNetworkId(String bssid) {
        if (StringUtils.isEmpty(bssid)) {
            return -1;
        }
        WifiInfo info = wifiManager.getConnectionInfo();
        if (null != info && bssid.equals(WifiHandler.unquote(info.getBSSID()))) {
            return info.getNetworkId();
        }
        return -1;
    }

    /**
     * Returns an empty list when camera wifi is already connected or no wifi entry is given;
     * otherwise a single device at GlobalConfig.cameraHost. The DHCP info is only logged.
     */
    public synchronized List<CameraDevice> searchDevices(boolean cameraWifiConnected,
                                                         WifiHandler.WifiEntry wfEntry) {
        List<CameraDevice> cameraDevices = new ArrayList<>();
        if (cameraWifiConnected) {
            return cameraDevices;
        }
        try {
            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
            VLog.v(TAG, "---getDhcpInfo():" + dhcpInfo);
            if (null != wfEntry) {
                cameraDevices.add(new CameraDevice(GlobalConfig.cameraHost));
                return cameraDevices;
            }
        } catch (Exception e) {
            VLog.e(TAG, "NetworkMgr.searchDevice", e);
        }
        return cameraDevices;
    }

    private boolean started = false;

    /**
     * Handles the four actions registered in start; registered without a handler, it runs on the
     * main thread.
     */
    private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            VLog.d(TAG, "BroadcastReceiver intent.getAction():" + intent.getAction());
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
                VLog.v(TAG, "BroadcastReceiver wifiStateRecv action:SCAN_RESULTS_AVAILABLE_ACTION");
                refreshWifiState();
            } else if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                // The scan refresh and the detailedState update both need this extra, so a
                // broadcast without it changes nothing.
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (null == networkInfo) {
                    return;
                }
                refreshWifiState();
                detailedState = networkInfo.getDetailedState();
                VLog.v(TAG, "BroadcastReceiver wifiStateRecv action:NETWORK_STATE_CHANGED_ACTION: "
                        + detailedState + " isConnected():" + networkInfo.isConnected() + " name:"
                        + networkInfo.getExtraInfo());
                switch (detailedState) {
                    // When connected to a network the delegate does not treat as a device network,
                    // and some connection is up, that network becomes the one to restore later.
                    case CONNECTED:
                        WifiInfo info = wifiManager.getConnectionInfo();
                        if (null == info) {
                            return;
                        }
                        String bssid = WifiHandler.unquote(info.getBSSID());
                        final String ssid = WifiHandler.unquote(info.getSSID());
                        VLog.d(TAG, "phoneMgr.isDeviceWifiInfo(bssid, ssid)" + delegate.isDeviceWifiInfo(bssid, ssid) + " ssid:" + ssid);
                        VLog.d(TAG, "isInternetConnected()" + isNetworkConnected());
                        if (!delegate.isDeviceWifiInfo(bssid, ssid)) {
                            if (isNetworkConnected()) {
                                recordOriginalNetwork();
                                notifyNetworkChange(3, networkRecord);
                            }
                        }
                        // Repeats the same test 5 s later, so a network whose connectivity shows
                        // up after this broadcast is still recorded.
                        scheduleInternetCheck(bssid, ssid);
                        // An empty ssid or one containing "unknown" sends neither event.
                        if (!StringUtils.isEmpty(ssid) && !ssid.contains("unknown")) {
                            delegate.notifyEvent(132097, ssid);
                            delegate.notifyEvent(201729, null);
                        }
                        break;
                    // Any other detailed state only updates detailedState.
                    case DISCONNECTED:
                        notifyNetworkChange(1, false);
                        delegate.notifyEvent(131842, false);
                        break;
                }
            } else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                NetworkInfo gprsInfo = connectivityManager.getNetworkInfo(
                        ConnectivityManager.TYPE_MOBILE);
                NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(
                        ConnectivityManager.TYPE_WIFI);
                StringBuilder intentInfo = new StringBuilder();
                intentInfo.append("\n").append("REASON:" + intent.getStringExtra(ConnectivityManager.EXTRA_REASON));
                intentInfo.append(" INFO:" + intent.getStringExtra(ConnectivityManager.EXTRA_EXTRA_INFO));
                intentInfo.append("\n");
                if (gprsInfo != null) {
                    intentInfo.append("gprs-Network: isConnected:" + gprsInfo.isConnected() + " isAvailable:" + gprsInfo.isAvailable() + " getExtraInfo:" + gprsInfo.getExtraInfo() + " getDetailedState:" + gprsInfo.getDetailedState());
                    intentInfo.append("\n");
                }
                if (wifiInfo != null) {
                    intentInfo.append("wifi-Network: isConnected:" + wifiInfo.isConnected() + " isAvailable:" + wifiInfo.isAvailable() + " getExtraInfo:" + wifiInfo.getExtraInfo() + " getDetailedState:" + wifiInfo.getDetailedState());
                    intentInfo.append("\n");
                }
                VLog.v(TAG, "BroadcastReceiver wifiStateRecv action:CONNECTIVITY_ACTION " + intentInfo);
                // Event 132098 is sent only when both infos exist, mobile data is connected and
                // wifi is not.
                if (null != wifiInfo && null != gprsInfo) {
                    if (gprsInfo.isConnected() && !wifiInfo.isConnected()) {
                        delegate.notifyEvent(132098, false);
                    }
                }
            } else if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                // Only the fully disabled and fully enabled states raise events; intermediate
                // states return without one.
                int mWifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                VLog.v(TAG, "mWifiState:" + mWifiState);
                int event;
                switch (mWifiState) {
                    case WifiManager.WIFI_STATE_DISABLED:
                        event = 327682;
                        break;
                    case WifiManager.WIFI_STATE_ENABLED:
                        event = 327681;
                        break;
                    default:
                        return;
                }
                delegate.notifyEvent(event, null);
            }
        }
    };

    /**
     * Creates the helpers and registers the receiver before setting started, so
     * notifyNetworkChange and restoreOriginalNetwork do nothing until registration has run.
     */
    public void start() {
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        networkRecord = new CameraWifiInfo();
        wifiHelper = new WifiHandler(this, wifiManager, connectivityManager, networkRecord);
        mobileHelper = new MobileHelper(context, connectivityManager);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(wifiStateReceiver, intentFilter);
        started = true;
    }

    /**
     * Does nothing unless the autoRemoveWifi setting is on; negative ids, such as -1 from
     * getNetworkId, are ignored.
     */
    public void removeNetwork(int networkId) {
        if (SdkContext.getInstance().configService.settings.autoRemoveWifi) {
            if (networkId < 0) {
                return;
            }
            wifiManager.removeNetwork(networkId);
        }
    }

    /**
     * 网络切换时通知所有监听者。
     *
     * @param action 1: wifi状态变化；2: 切换到相机wifi；3: 切换到其他网络
     * @param obj    由第一个参数决定：1 时为 Boolean，2 时为 CameraDevice，3 时为 CameraWifiInfo；为 null 时不通知
     */
    public void notifyNetworkChange(final int action, final Object obj) {
        // Nothing is sent before start, and networkSwitchAction is not updated then either.
        if (!started) {
            return;
        }
        synchronized (listeners) {
            LogcatUtils.printStack(TAG, "notifyNetworkSwitchChange action:" + action
                    + " obj:" + obj);
            if (null == obj) return;
            networkSwitchAction = action;
            // An exception from one listener is logged, and the rest still get the notice. Actions
            // 2 and 3 also send a delegate event once per listener, so with three listeners that
            // event goes out three times.
            for (DeviceStateListener listener : listeners) {
                try {
                    VLog.v(TAG, "notifyNetworkSwitchChange listener:" + listener.getClass().getName());
                    if (1 == action) {
                        listener.onWifiStateChanged((Boolean) obj);
                    } else if (2 == action) {
                        listener.onDeviceNetworkSwitched((CameraDevice) obj);
                        delegate.notifyEvent(131842, false);
                    } else if (3 == action) {
                        listener.onOtherNetworkSwitched((CameraWifiInfo) obj);
                        delegate.notifyEvent(131841, null);
                    }
                } catch (Exception e) {
                    VLog.e(TAG, listener.getClass().getName() + " " + action + " " + obj, e);
                }
            }
        }
    }

    /**
     * A null listener ends the call silently, and a null device reports 196865 through
     * onException. matched means any wifi or mobile connection for devType 2, or a bssid, ssid and
     * IP match for other types. If onPreConn returns true, no task starts, and a match sends a
     * device switch unless the last action was already 2.
     */
    public void connectDeviceWithTimeout(final CameraDevice dev, long timeout,
                                          final NetworkConnectListener listener) {
        if (null == listener) {
            return;
        }
        if (null == dev) {
            listener.onException(196865);
            return;
        }
        boolean matched = false;
        if (dev.devType == 2) {
            matched = wifiHelper.isWifiConnectedSafely() || isMobileNetworkConnected();
        } else {
            matched = wifiHelper.checkCameraWifiMatch(dev.bssid, dev.ssid, dev.ipAddress);
        }
        if (listener.onPreConn(matched, wifiHelper.isWifiConnectedNow())) {
            if (matched) {
                notifyDeviceSwitch(false, dev);
            }
            return;
        }
        // 执行异步连接任务
        ConnectTask connectTask = new ConnectTask(this, "NetworkConnectTask",
                listener, dev, timeout);
        // Runs the attempt asynchronously; the result reaches the listener later through the SDK
        // handler, and this method returns at once.
        connectTask.start();
    }

    public void connectDevice(final CameraDevice dev, final NetworkConnectListener listener) {
        // Default timeout of 20000 ms.
        connectDeviceWithTimeout(dev, 20000L, listener);
    }

    public void checkInternetConnection(NetworkConnectListener listener) {
        if (GlobalConfig.debugMode) {
            LogcatUtils.printStack(TAG, null);
        }
        // With no listener and a network up there is nothing to report, so no probe is made.
        if (listener == null && isNetworkConnected()) {
            return;
        }
        if (listener != null
                && listener.onPreConn(isNetworkConnected(), isWifiConnected())) {
            VLog.v(TAG, "pre conn, internet ok, return.");
            return;
        }
        final NetworkConnectListener connListener = listener;
        // A failed probe starts a background task that enables wifi and waits up to 10 s for it.
        // The task then tries to rejoin the original network, polling every 300 ms for about 20 s.
        probeInternet(new Comparable<Boolean>() {

            @Override
            public int compareTo(Boolean connected) {
                if (connected) {
                    if (connListener != null) {
                        VLog.v(TAG, "internet ok, onConnectResult");
                        connListener.onConnectResult(connected, connected
                                && isWifiConnected());
                    }
                } else {
                    SystemUtils.asyncTaskExec(new AsyncTask<Object, Object, Integer>() {
                        @Override
                        protected Integer doInBackground(Object... params) {
                            int uCode;
                            try {

                                wifiHelper.enableWifi();
                                int w = 0;
                                // w is incremented before the comparison, so there are at most ten
                                // checks with 1 s sleeps; the state is checked again after the
                                // loop.
                                while (w++ < 10) {
                                    if (wifiManager.isWifiEnabled()) {
                                        break;
                                    }
                                    Thread.sleep(1000);
                                }
                                if (!wifiManager.isWifiEnabled()) {
                                    uCode = 65799;
                                    return uCode;
                                }

                                // Any wifi connection counts as success here, with no camera
                                // match.
                                if (isWifiConnected()) {
                                    uCode = 65792;
                                    return uCode;
                                }

                                if (connListener != null && connListener.onConnecting()) {
                                    uCode = 65801;
                                    return uCode;
                                }

                                restoreOriginalNetwork(true);
                                boolean connected = false;
                                int t = 0;
                                // t grows by 300 before each comparison: 300, 600 up to 19800 pass
                                // and 20100 stops, so there are at most 66 checks.
                                while ((t += 300) < 20000) {
                                    if (isWifiConnected()) {
                                        connected = true;
                                        break;
                                    }
                                    Thread.sleep(300);
                                    if (connListener != null && connListener.onConnecting()) {
                                        uCode = 65801;
                                        return uCode;
                                    }
                                }
                                if (connected) {
                                    uCode = 65792;
                                    return uCode;
                                } else {
                                    uCode = 65796;
                                    return uCode;
                                }

                            } catch (Exception e) {
                                VLog.e(TAG, "connect wifi exception.", e);
                                uCode = 65808;
                            }
                            return uCode;
                        }

                        @Override
                        protected void onPostExecute(Integer errCode) {
                            onConnectDone(errCode);
                        }

                        // Runs on the main thread after doInBackground. The connected flag is
                        // recomputed from the current state, not taken from the code, so mobile
                        // data alone makes it true even after a failure code.
                        protected void onConnectDone(Integer errCode) {
                            if (connListener == null) {
                                return;
                            }
                            connListener.setUCode(errCode);
                            if (errCode != 65792) {
                                connListener.onException(errCode);
                            }
                            boolean connected = isNetworkConnected();
                            connListener.onConnectResult(connected, connected
                                    && isWifiConnected());
                        }

                    });
                }
                // probeInternet ignores the return value; Comparable serves only as a callback
                // that carries the probe result.
                return 0;
            }
        });

    }

    public void addListener(DeviceStateListener l) {
        if (null == l) {
            return;
        }
        synchronized (listeners) {
            if (!listeners.contains(l)) {
                listeners.add(l);
            }
        }
    }

    /**
     * On the Custom_jac_app platform, reports true without a request when the first known device's
     * camera wifi is current. Otherwise a worker thread runs InternetProbe on its own thread and
     * waits at most 2000 ms. It then posts arg1 0 for HTTP 200 or -1 for anything else to a
     * main-looper handler, which calls the callback with true or false.
     */
    public void probeInternet(Comparable<Boolean> callback) {
        if (GlobalConfig.platform == GlobalConfig.AppPlatform.Custom_jac_app
                && !SdkContext.getInstance().deviceService.getDevices().isEmpty()
                && isCameraWifiConnected(SdkContext.getInstance().deviceService.getDevices().get(0))) {
            if (callback != null) callback.compareTo(true);
            return;
        }
        final Comparable<Boolean> callBack = callback;
        final Handler handler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (callBack != null) {
                    callBack.compareTo(msg.arg1 == 0 ? true : false);
                }
            }
        };
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                try {
                    InternetProbe internetProbe = new InternetProbe(GlobalConfig.internetProbeUrl);
                    Thread th = new Thread(internetProbe);
                    th.start();
                    // If the request has not finished within 2000 ms the code is still 0, so a
                    // slow network reads as no internet.
                    th.join(2000);
                    msg.arg1 = 200 == internetProbe.getResponseCode() ? 0 : -1;
                } catch (Exception e) {
                    msg.arg1 = -1;
                    e.printStackTrace();
                } finally {
                    // Sent in finally so the callback fires even when starting or joining the
                    // probe throws.
                    handler.sendMessage(msg);
                }

            }
        }).start();
    }

    /**
     * Unless immediately is true, the dispatcher must allow restoring. It cancels any connect
     * session and, with autoRemoveWifi on, removes device networks first. If wifi was originally
     * off it is turned off and nothing more happens; if the phone is already on the recorded bssid
     * only the record is refreshed. Otherwise the recorded network id is enabled, with
     * reconnectSavedNetworks as the fallback.
     */
    public void restoreOriginalNetwork(boolean immediately) {
        if (!started) {
            return;
        }
        if (!immediately && !dispatcher.canRestore()) {
            return;
        }
        cancelConnectSession();
        if (SdkContext.getInstance().configService.settings.autoRemoveWifi) {
            removeDeviceWifis();
        }
        // Counts 0, 3, 6 and so on pass, so the first call and every third call after it may
        // notify listeners with the recorded network, and only while the app is active and a
        // network is up.
        if (callCount++ % 3 == 0) {
            if (SdkContext.getInstance().isAppActive()
                    && isNetworkConnected()) {
                notifyNetworkChange(3, networkRecord);
            }
        }
        if (!networkRecord.wifiEnabled) {
            wifiHelper.disableWifi();
            return;
        }
        if (networkRecord.wifiInfo != null) {
            // 已连回原来的wifi时只更新记录
            if (isWifiConnected()) {

                WifiInfo info = wifiManager.getConnectionInfo();
                if (null != info && !StringUtils.isEmpty(info.getBSSID())
                        && info.getBSSID().equals(networkRecord.wifiInfo.getBSSID())) {
                    networkRecord.wifiInfo = info;
                    return;
                }
            }

            // The recorded network id is enabled only when it is non-negative; a -1 id goes
            // straight to reconnectSavedNetworks.
            if (networkRecord.wifiInfo.getNetworkId() > -1) {
                VLog.v(TAG, "restoreOriginalNetwork isForce:" + immediately);
                wifiManager.enableNetwork(networkRecord.wifiInfo.getNetworkId(), true);
                if (null != networkRecord.wifiInfo) {
                    String ssid = networkRecord.wifiInfo.getSSID();
                    String bssid = networkRecord.wifiInfo.getBSSID();
                    // Returns only when the recorded network matches no known device by ssid or
                    // bssid; a recorded device network falls through to reconnectSavedNetworks.
                    if (delegate.getDeviceBySsid(ssid) == null && delegate.getDeviceByBssid(bssid) == null) {
                        return;
                    }
                }
            }
        }
        VLog.i(TAG, "normal wifi record exception.");
        wifiHelper.reconnectSavedNetworks();
    }

    /**
     * With last false the notice is skipped when the last action sent was already 2. ConnectTask
     * passes true, so its success always produces a notice.
     */
    public void notifyDeviceSwitch(boolean last, final CameraDevice dev) {
        if (false == last
                && networkSwitchAction == 2) {
            return;
        }
        notifyNetworkChange(2, dev);
    }

    /**
     * A bssid match with the device or any sub-device returns true at once. Otherwise the ssid is
     * compared only when the bssid or MAC address equals the recorded network and the ssid differs
     * from the recorded one; in every other case the result is false.
     */
    public boolean isCameraWifiConnected(CameraDevice dev) {
        if (wifiManager == null) {
            VLog.v(TAG, "isCameraWifiConnected wifiMgr == null, return. ");
            return false;
        }
        WifiInfo info = wifiManager.getConnectionInfo();
        if (null == dev || null == info) {
            VLog.v(TAG, "null == dev || info == null, return dev = " + dev + ", info = " + info);
            return false;
        }

        String bssid = info.getBSSID();
        String ssid = info.getSSID();
        if (StringUtils.isEmpty(bssid) || StringUtils.isEmpty(ssid)) {
            VLog.v(TAG, "bssid = " + bssid + ", ssid = " + ssid + ", return false.");
            return false;
        }

        VLog.v(TAG, "isCameraWifiConnected wifi ssid = " + ssid + ", bssid = " + bssid + ", dev.ssid = " + dev.ssid + ", bssid = " + dev.bssid);
        if (WifiHandler.unquote(bssid).equals(dev.bssid)) {
            return true;
        }
        if (null != dev.subDevices) {
            for (CameraDevice subDev : dev.subDevices) {
                if (WifiHandler.unquote(bssid).equals(subDev.bssid)) {
                    return true;
                }
            }
        }
        if (!(bssid.equals(networkRecord.bssid)
                || WifiHandler.unquote(bssid).equals(WifiHandler.unquote(networkRecord.macAddress))) || ssid.equals(networkRecord.ssid)) {
            return false;
        }
        if (WifiHandler.unquote(ssid).equals(dev.ssid)) {
            return true;
        }
        if (null != dev.subDevices) {
            for (CameraDevice subDev : dev.subDevices) {
                if (WifiHandler.unquote(ssid).equals(subDev.ssid)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The check without a listener does nothing if a network is up and otherwise runs
     * asynchronously. The record taken next therefore reflects the network at call time, not after
     * any restore.
     */
    public void resetNetwork() {
        checkInternetConnection(null);
        recordOriginalNetwork();
    }

    public void removeListener(DeviceStateListener l) {
        if (null == l) {
            return;
        }
        synchronized (listeners) {
            listeners.remove(l);
        }
    }

    /**
     * Blocks with a 350 ms connect and 150 ms read timeout, so callers need a background thread.
     * Only HTTP 200 counts; an empty host or any error gives false.
     */
    public boolean isHostReachable(String host) {
        try {
            if (TextUtils.isEmpty(host)) {
                return false;
            }
            String url = String.format("http://%s/?query_devinfo", host);
            URL urls = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) urls.openConnection();
            connection.setConnectTimeout(350);
            connection.setReadTimeout(150);
            int code = connection.getResponseCode();
            VLog.v(TAG, "pingHostByQueryInfo:" + code);
            return code == 200;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A bssid known to the delegate returns true. Otherwise the ssid is looked up among devices
     * only when the bssid or MAC address equals the recorded network and the ssid differs from the
     * recorded one.
     */
    public boolean isDeviceWifiConnected() {
        WifiInfo info = wifiManager.getConnectionInfo();
        if (null == info) {
            return false;
        }
        String bssid = info.getBSSID();
        String ssid = info.getSSID();
        if (StringUtils.isEmpty(bssid) || StringUtils.isEmpty(ssid)) {
            return false;
        }
        if (delegate.getDeviceByBssid(WifiHandler.unquote(bssid)) != null) {
            return true;
        }
        if ((bssid.equals(networkRecord.bssid)
                || WifiHandler.unquote(bssid).equals(WifiHandler.unquote(networkRecord.macAddress))) && !ssid.equals(networkRecord.ssid)) {

            return delegate.getDeviceBySsid(WifiHandler.unquote(ssid)) != null;
        }
        return false;
    }

    public boolean isNetworkConnected() {
        return isMobileNetworkConnected() || isWifiConnected();
    }

    public boolean isMobileNetworkConnected() {
        // A missing mobile network info counts as not connected.
        NetworkInfo netInfo = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        VLog.v(TAG, "isMobileNetworkConnected netInfo = " + netInfo);
        if (netInfo != null) {
            return netInfo.isConnected();
        }
        return false;
    }

    public boolean isWifiConnected() {
        // False before start, while wifiHelper is still null.
        if (wifiHelper == null) {
            return false;
        }
        return wifiHelper.isWifiConnectedSafely();
    }

    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    public boolean isConnectSessionIdle() {
        return !connectSession.isRunning();
    }

    /**
     * Acts only for devices other than devType 2 whose wifi is not current. It records the current
     * network, cancels the old session and connects the device's connect target with a 40000 ms
     * timeout. The new ConnectSession is the listener, so isConnectSessionIdle follows that
     * attempt.
     */
    public void connectLastDevice() {
        CameraDevice dev = delegate.lastDevice;
        if (dev == null) {
            return;
        }
        if (dev.devType != 2) {
            if (!isCameraWifiConnected(dev)) {
                recordOriginalNetwork();
                cancelConnectSession();
                CameraDevice deviceInfo = dev.getConnectDevice();
                int timeout = 40000;
                connectSession = new ConnectSession(deviceInfo);
                connectDeviceWithTimeout(deviceInfo, timeout
                        , connectSession);
            }
        }
    }

    public void restoreNetwork() {
        restoreOriginalNetwork(false);
    }

    /**
     * Overwrites the shared record in place. bssid, ssid and macAddress are refreshed only when
     * wifi is on and connection info exists, so after wifi goes off they keep their previous
     * values while wifiInfo becomes null.
     */
    public void recordOriginalNetwork() {
        networkRecord.wifiEnabled = wifiManager.isWifiEnabled();
        if (networkRecord.wifiEnabled) {
            WifiInfo info = wifiManager.getConnectionInfo();
            if (null != info) {
                networkRecord.wifiInfo = info;
                networkRecord.bssid = info.getBSSID();
                networkRecord.ssid = info.getSSID();
                networkRecord.macAddress = info.getMacAddress();
                NetworkInfo netInfo = connectivityManager
                        .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                networkRecord.wifiConnected = null != netInfo && netInfo.isConnected();
            } else {
                networkRecord.wifiInfo = null;
                networkRecord.wifiConnected = false;
            }
        } else {
            networkRecord.wifiInfo = null;
            networkRecord.wifiConnected = false;
        }
        VLog.i(TAG, "recordOriginalNetwork " + networkRecord.toString());
    }

    public void saveNetworkState() {
        recordOriginalNetwork();
    }

    void recordIfNeeded() {
        if (isConnectSessionIdle()) {
            return;
        }
        // 连接会话进行中且当前不是设备wifi时，记录当前网络
        if (!isDeviceWifiConnected()) {
            recordOriginalNetwork();
        }
    }

    /**
     * Returns the detailed state reported by the last wifi network state change.
     *
     * @return the last detailed state, or null if none was received yet
     */
    public NetworkInfo.DetailedState getDetailedState() {
        return detailedState;
    }

    /**
     * First notifies listeners with action 1 and true. It then removes the current network if
     * WifiFilter or the delegate treats it as a device network. It also removes each saved
     * configuration that has priority 49577 with an ssid DeviceUpgradeChecker recognises, or whose
     * unquoted ssid equals a known device's ssid. An exception is logged and ends the pass.
     */
    public void removeDeviceWifis() {
        try {
            LogcatUtils.printStack(TAG, "removeDeviceWifis");
            notifyNetworkChange(1, true);
            WifiInfo info = wifiManager.getConnectionInfo();
            if (null != info) {
                String bssid = WifiHandler.unquote(info.getBSSID());
                String ssid = WifiHandler.unquote(info.getSSID());
                if (WifiFilter.isDeviceBssid(bssid) || delegate.isDeviceWifiInfo(bssid, ssid)) {
                    wifiManager.removeNetwork(info.getNetworkId());
                }
            }
            List<WifiConfiguration> configs = wifiHelper.getConfiguredNetworks();
            if (configs == null || configs.isEmpty()) {
                return;
            }
            for (WifiConfiguration cfg : configs) {
                if (cfg.priority == 49577
                        && DeviceUpgradeChecker.isDeviceSsid(WifiHandler.unquote(cfg.SSID))) {
                    wifiManager.removeNetwork(cfg.networkId);
                    continue;
                }
                // Without a device list only the priority rule removes configurations.
                if (delegate.devices == null) {
                    continue;
                }
                for (CameraDevice dev : delegate.devices) {
                    if (!StringUtils.isEmpty(dev.ssid)
                            && dev.ssid.equals(WifiHandler.unquote(cfg.SSID))) {
                        wifiManager.removeNetwork(cfg.networkId);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            VLog.v(TAG, "removeDeviceWifis;" + e.getMessage());
        }
    }

}
