/*
 * Drives the phone-to-camera connection flows. Both entry points share the static isConnecting
 * guard, so only one attempt runs at a time. doActivateNetwork decides whether the phone's current
 * network already reaches the device. If it does, the device connect is run through a VTask; if
 * not, the network switch goes to NetworkManager with a DevConnectCallback. postDevConnect joins a
 * scanned access point, finds the camera on it and registers it. Cancellation travels through
 * DeviceConfigs.cancelConnect and the progress dialog's cancelled state, and every finishing path
 * must clear isConnecting so later calls are not ignored.
 */
package com.bririrex.app.ui.util;

import android.content.Context;
import android.content.DialogInterface;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.cam.selvonia_app.R;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkContext;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.device.service.DeviceConfigs;
import com.bririrex.app.sdk.bz.network.NetworkConnectListener;
import com.bririrex.app.sdk.bz.network.NetworkDelegate;
import com.bririrex.app.sdk.network.wifi.NetworkManager;
import com.bririrex.app.sdk.wifi.WifiHandler.WifiEntry;
import com.bririrex.app.sdk.invoke.Callback;
import com.bririrex.app.sdk.invoke.InvokeCallback;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.bean.VTask;
import com.bririrex.app.sdk.utils.iovudp.IOVWifiUtils;
import com.bririrex.app.ui.widget.dialog.ConfirmCallBack;
import com.bririrex.app.ui.widget.dialog.ProgressDialog2;
import com.bririrex.app.ui.widget.dialog.TipDialog;

import java.util.List;

public class NetworkUtils {
    /**
     * Shared single-attempt guard. Besides this class, DevConnectCallback, ConnectEndRunnable and
     * the dialogs' dismiss listeners clear it.
     */
    public static boolean isConnecting = false;

    /**
     * Forces connectType 0 and skipCheck false before the shared flow.
     */
    public static void activateNetwork(final Context context, final CameraDevice device,
                                       final ConfirmCallBack confirmCallBack, boolean showProgress) {
        device.connectType = 0;
        doActivateNetwork(context, device, confirmCallBack, false, showProgress);
    }

    public static void doActivateNetwork(final Context context, final CameraDevice device,
                                         final ConfirmCallBack confirmCallBack,
                                         final boolean skipCheck, final boolean showProgress) {
        VLog.v("NetworkUtils", "doNetworkActivate: connect ssid="+device.ssid+" thirdDeviceSsid:"+
                device.thirdDeviceSsid+" isConnecting:"+isConnecting);

        // While another attempt is running, the call returns without ever calling confirmCallBack.
        if (isConnecting) {
            return;
        }
        // Reset for each new attempt, because a previous cancel leaves it true and later steps
        // return early on it.
        DeviceConfigs.cancelConnect=false;

        if((GlobalConfig.platform == GlobalConfig.AppPlatform.Custom_selvonia_app || GlobalConfig.platform == GlobalConfig.AppPlatform.Custom_gacgroup_app)){
            // these platforms skip the proximity check
        }else {
            IOVWifiUtils.wifiIsNearby(device);
        }

        // Set before branching; the VTask, DevConnectCallback and ConnectEndRunnable paths each
        // clear it again.
        isConnecting = true;
        NetworkManager networkMgr = SdkContext.getInstance().networkDelegate.networkManager;
        boolean isAimOk = false;
        // A devType 2 device without skipCheck needs only some Wi-Fi or mobile connectivity. Every
        // other case requires the phone to be on the camera's own Wi-Fi, matched by bssid, ssid
        // and IP address.
        if (device.devType == 2 && !skipCheck) {
            isAimOk = networkMgr.wifiHelper.isWifiConnectedSafely()||networkMgr.isMobileNetworkConnected();
        } else {
            isAimOk = networkMgr.wifiHelper.checkCameraWifiMatch(device.bssid, device.ssid, device.ipAddress);
        }
        VLog.v("NetworkUtils", "doNetworkActivate2222: connect ssid="+device.ssid+" thirdDeviceSsid:"+
                device.thirdDeviceSsid+"isAimOk:"+isAimOk);
        if (isAimOk){
            // The search is expected to update device.isConnected, which decides whether a device
            // connect is still needed.
            networkMgr.searchDevice(false, device);
            VLog.v("NetworkUtils", "device.isConnected:"+device.isConnected);
            if (!device.isConnected) {
                new VTask<Object, Object>() {
                    int resultCode = -1;
                    ProgressDialog2 progressDialog;

                    @Override
                    protected void doPre() {
                        super.doPre();
                        String dialogMsg = context.getString(R.string.comm_con_wait_camera_network_switch);
                        if (showProgress) {
                            progressDialog = new ProgressDialog2(context, dialogMsg);
                            progressDialog.setUserCancelable(true);
                            progressDialog.setTimeout(40);
                            progressDialog.setCancelListener(new InvokeCallback() {
                                @Override
                                public Object onInvoke(Object data) {
                                    // Only the flag is set here; doPost reads it after the connect
                                    // returns.
                                    DeviceConfigs.cancelConnect=true;
                                    VLog.v("NetworkUtils", "isCancelConnect:" + DeviceConfigs.cancelConnect);
                                    return null;
                                }
                            });

                            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // A dismissal, including one from the 40-second timeout, frees
                                    // the guard even if the connect is still running.
                                    isConnecting = false;
                                }
                            });
                        } else {
                            TipDialog.show(context, dialogMsg).setTimeout(40);
                        }
                    }

                    @Override
                    protected Object doBackground(Object param) {
                        VLog.v("NetworkUtils", "connectToDev " + device.ssid);
                        // The same result-code handling as ConnectToDevTask: 8194 forwards message
                        // 264451, and 1996488789 shows the login-rejected toast.
                        resultCode = SdkContext.getInstance().deviceService.connect(device, device.connectType, false);
                        if (resultCode != 0) {
                            if (resultCode == 8194) {
                                SdkContext.getInstance().deviceService.notifyMsg(264451, device);
                            } else if (resultCode == 1996488789) {
                                ToastUtils.showShort(R.string.device_msg_login_rejectee);
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void doPost(Object param) {
                        // Order matters. The guard is freed first. A cancelConnect ends with no
                        // callback and leaves the dialog alone. A cancelled dialog reports -1 with
                        // success false. Otherwise device.connectResult is reported as success and
                        // the dialog is dismissed.
                        isConnecting=false;
                        if (DeviceConfigs.cancelConnect) {
                            return;
                        }
                        if (progressDialog != null && progressDialog.isCancelled()) {
                            if (confirmCallBack != null)
                                confirmCallBack.onResult(-1, false);
                            return;
                        }
                        if (confirmCallBack != null)
                            confirmCallBack.onResult(device.connectResult, true);
                        if (null != progressDialog)
                            progressDialog.dismiss();
                        else
                            TipDialog.dismissAll();
                    }
                };
            } else {
                VLog.v("NetworkUtils", "confirmCallBack");
                // The device is already connected, so 0 is reported at once and no dialog is
                // shown.
                isConnecting = false;
                if (null != confirmCallBack)
                    confirmCallBack.onResult(0, true);
            }
        }else{
            // Not on a usable network: NetworkManager attempts the switch with a 20000 ms timeout.
            // showProgress becomes the callback's cancelable flag, which selects progress dialog
            // versus TipDialog.
            networkMgr.connectDeviceWithTimeout(device, 20000L, new DevConnectCallback(context, showProgress, confirmCallBack, device, skipCheck));
        }

    }

    /**
     * Joins the Wi-Fi access point in entry, searches for a camera on it, copies the entry's
     * credentials onto the first device found and adds it to the device service. The result code
     * and device go to invoker on the main thread; a busy call returns without invoking.
     */
    public static void postDevConnect(Context context, WifiEntry entry, Callback invoker) {
        VLog.v("NetworkUtils", "postDevConnect isConnecting:" + isConnecting);
        if (isConnecting)
            return;
        isConnecting = true;
        DeviceConfigs.cancelConnect=false;
        NetworkManager networkManager = SdkContext.getInstance().networkDelegate.networkManager;
        NetworkDelegate networkDelegate = SdkContext.getInstance().networkDelegate;
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {
            private ProgressDialog2 progressDialog;
            CameraDevice device;
            @Override
            protected void onPreExecute() {
                // 35-second timeout. Its dismiss listener frees the guard, so a timeout also ends
                // the busy state.
                progressDialog = new ProgressDialog2(context, context.getString(R.string.device_con_network_init));
                progressDialog.setTimeout(35);
                if (progressDialog != null) {
                    progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            isConnecting = false;
                        }
                    });
                }
            }

            protected Integer doInBackground(Object... params) {
                try {
                    // The polling loop below runs for at most 20000 ms. Each pass checks for
                    // cancel (code 65801), probes the connection with a zero wait, then sleeps 300
                    // ms. On passes 6, 12, 18 and so on it forces a reconnect to the saved
                    // network.
                    networkDelegate.switchWifi(entry.bssid, entry.ssid);
                    //先连设备wifi
                    networkManager.wifiHelper.connectToWifi(entry.ssid, entry.password, 3);
                    boolean isAimConnected = false;
                    long start = System.currentTimeMillis();
                    int connCount = 0;
                    while (System.currentTimeMillis() - start < 20000) {
                        if (progressDialog.isCancelled()) {
                            return 65801;
                        }
                        if (++connCount % 6 == 0) {
                            //每6次，强行连目标wifi
                            networkManager.wifiHelper.connectSavedWifi(entry.ssid);
                        }
                        if (networkManager.wifiHelper.waitForConnection(entry.ssid, 0L, GlobalConfig.cameraHost)) {
                            isAimConnected = true;
                            VLog.v("NetworkUtils", "connect to ap " + entry.ssid + " success.");
                            break;
                        }
                        TimeUtils.sleep(300);
                    }
                    if (progressDialog.isCancelled()) {
                        return 65801;
                    }
                    // When the target was never reached, the Wi-Fi state picks the code:
                    // AUTHENTICATING gives 65793, OBTAINING_IPADDR gives 65795, an SSID missing
                    // from the scan gives 65797, and anything else gives 65796.
                    if (!isAimConnected) {
                        NetworkInfo.DetailedState detailedState = networkManager.getDetailedState();
                        if (detailedState == NetworkInfo.DetailedState.AUTHENTICATING) {
                            return 65793;
                        } else if (detailedState == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                            return 65795;
                        } else if (!networkManager.wifiHelper.hasScannedSsid(entry.ssid)) {
                            return 65797;
                        }
                        return 65796;
                    }

                    TimeUtils.sleep(300);

                    // Past this point the dialog message changes to the device-connect text, and
                    // cancels are still checked after the search.
                    progressDialog.setMessage(context.getString(R.string.device_con_connect_device));
                    List<CameraDevice> list = networkManager.searchDevices(false, entry);
                    if (progressDialog.isCancelled()) {
                        return 65801;
                    }
                    // No camera answered the search; this reuses 65797, the same code as an unseen
                    // SSID.
                    if (list.isEmpty()) {
                        return 65797;
                    }

                    // Once a device is found the user can no longer cancel, so registration always
                    // completes.
                    progressDialog.setUserCancelable(false);
                    // Only the first search result is used. The entry's bssid, password and ssid
                    // overwrite the device's own values before it is added.
                    device = list.get(0);
                    CameraDevice activeDevice = SdkContext.getInstance().deviceService.getCurrentDevice();
                    SdkContext.getInstance().deviceService.setActiveDevice(activeDevice);
                    device.bssid= entry.bssid;
                    device.connectedBssid = entry.bssid;
                    device.password = entry.password;
                    device.ssid = entry.ssid;
                    //扫描第三方设备
                    IOVWifiUtils.getThirdPartyWifi(device, true);
                    SdkContext.getInstance().deviceService.addDevice(device);
                    // The returned code is device.connectResult, so success depends on the value
                    // the search left there.
                    return device.connectResult;
                } catch (Exception e) {
                    VLog.e("NetworkUtils", e);
                }
                // Reached only through an exception. device may still be null and is passed to
                // invoker as such.
                return 131585;
            }

            // The guard is freed before the cancel check. A cancelled dialog suppresses the
            // invoker call entirely; otherwise the dialog is dismissed and invoker receives the
            // code and device.
            protected void onPostExecute(Integer rstCode) {
                VLog.v("NetworkUtils", "rstCode: (0x" + Integer.toHexString(rstCode) + ")"
                        + "   isCancel: " + progressDialog.isCancelled());
                isConnecting = false;
                if (progressDialog.isCancelled()) {
                    return;
                }
                progressDialog.dismiss();
                if (invoker != null)
                    invoker.invoke(rstCode, device);
            }
        });
    }

    /**
     * Adds to NetworkManager's listeners instead of replacing one; each call registers the
     * listener given.
     */
    public static void setConnectCallback(NetworkConnectListener networkConnectCallback) {
        SdkContext.getInstance().networkDelegate.networkManager.addListener(networkConnectCallback);
    }

    /**
     * Delegates directly to NetworkManager.isNetworkConnected.
     */
    public static boolean isConnected() {
        return SdkContext.getInstance().networkDelegate.networkManager.isNetworkConnected();
    }
}
