/*
 * Finishes a ConnectToDevTask on the UI thread. It frees the connecting guard, reports the
 * device's connectResult as success, and closes whichever dialog was shown.
 */
package com.bririrex.app.ui.util;

import com.bririrex.app.sdk.bz.device.service.DeviceConfigs;
import com.bririrex.app.ui.widget.dialog.TipDialog;

class ConnectEndRunnable implements Runnable {
    final ConnectToDevTask task;
    ConnectEndRunnable(ConnectToDevTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // The guard is cleared before the cancel check, so a cancelled attempt still lets the next
        // connection start.
        NetworkUtils.isConnecting = false;
        if (DeviceConfigs.cancelConnect) {
            return;
        }
        if (task.outer.callback != null) {
            task.outer.callback.onResult(task.outer.device.connectResult, true);
        }
        // progressDialog is null only when the non-cancelable TipDialog was shown, so this picks
        // the matching dismissal.
        if (null != task.outer.progressDialog)
            task.outer.progressDialog.dismiss();
        else
            TipDialog.dismissAll();
    }
}
