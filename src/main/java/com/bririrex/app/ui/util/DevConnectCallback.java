/*
 * The listener that NetworkUtils hands to connectDeviceWithTimeout. Before the wait it shows a
 * progress or tip dialog, and it exposes cancellation through onConnecting. When the wait ends, it
 * either starts a ConnectToDevTask or reports the result straight to the ConfirmCallBack. It
 * shares the static NetworkUtils.isConnecting guard and the DeviceConfigs.cancelConnect flag with
 * NetworkUtils and ConnectEndRunnable, and every finishing path clears the guard.
 */
package com.bririrex.app.ui.util;

import android.content.Context;
import android.content.DialogInterface;

import com.cam.selvonia_app.R;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.device.service.DeviceConfigs;
import com.bririrex.app.sdk.bz.network.NetworkConnectListener;
import com.bririrex.app.sdk.invoke.InvokeCallback;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.widget.dialog.ConfirmCallBack;
import com.bririrex.app.ui.widget.dialog.ProgressDialog2;
import com.bririrex.app.ui.widget.dialog.TipDialog;

final class DevConnectCallback extends NetworkConnectListener {
        final Context context;
        final boolean cancelable;
        final ConfirmCallBack callback;
        final CameraDevice device;
        final boolean skipCheck;

        DevConnectCallback(Context context, boolean cancelable, ConfirmCallBack callback, CameraDevice device, boolean skipCheck) {
            this.context = context;
            this.cancelable = cancelable;
            this.callback = callback;
            this.device = device;
            this.skipCheck = skipCheck;
        }

        /**
         * Set only by onPreConn when cancelable is true. Later code treats null as meaning the
         * TipDialog was used instead.
         */
        ProgressDialog2 progressDialog;

        /**
         * Returns true once the user has cancelled the progress dialog, so the listener can see
         * the cancel while the wait is running. With no progress dialog it always returns false.
         */
        @Override
        public boolean onConnecting() {
            if (progressDialog != null) {
                return progressDialog.isCancelled();
            }

            return false;

        }

        @Override
        public void onException(int phase) {

        }

        @Override
        public boolean onPreConn(boolean needConnect, boolean needForce) {
            if (!needConnect) {
                String connPrompt = context.getString(R.string.comm_con_wait_camera_network_switch);
                if (cancelable) {
                    progressDialog = new ProgressDialog2(context, connPrompt);
                    progressDialog.setTimeout(40);
                    progressDialog.setUserCancelable(true);
                    progressDialog.setTimeout(40);
                    progressDialog.setCancelListener(new InvokeCallback() {
                        @Override
                        public Object onInvoke(Object obj) {
                            DeviceConfigs.cancelConnect=true;
                            VLog.v("NetworkUtils","isCancelConnect:"+DeviceConfigs.cancelConnect);
                            return null;
                        }
                    });
                    progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            NetworkUtils.isConnecting=false;
                        }
                    });
                } else {
                    TipDialog.show(context, connPrompt).setTimeout(40);
                }
            } else {
                NetworkUtils.isConnecting = false;
                if (null != callback) {
                    callback.onResult(0, true);
                }
            }
            return needConnect;
        }

        @Override
        public void onConnectResult(boolean needConnect, boolean isException) {
            // A user cancel reports getUCode() with success false. A cancel recorded only in
            // cancelConnect, for example from the cancel listener, ends silently without calling
            // back.
            if(null!=progressDialog&&progressDialog.isCancelled()){
                NetworkUtils.isConnecting=false;
                if (callback != null) callback.onResult(getUCode(), false);
                return;
            }
            if(DeviceConfigs.cancelConnect){
                NetworkUtils.isConnecting=false;
                return;
            }
            // skipCheck forces a fresh connect even when the device is already connected.
            // Otherwise a connect runs only for a device that needs one and is not yet connected.
            // That task reports later through ConnectEndRunnable.
            if ((!device.isConnected && needConnect) || skipCheck) {
                new ConnectToDevTask(this, "devMgr_connectToDev").start();
            } else {
                // With no connect needed, the outcome is reported directly: 0 when needConnect is
                // true, otherwise getUCode(), with success true in both cases.
                NetworkUtils.isConnecting = false;
                if (null != callback)
                    callback.onResult(needConnect ? 0 : getUCode(), true);
                if (null != progressDialog)
                    progressDialog.dismiss();
                else
                    TipDialog.dismissAll();
            }
        }
    }
