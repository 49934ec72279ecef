/*
 * Runs the device connect call as a named VRunnable and stores the result code. onEnd then posts a
 * ConnectEndRunnable to the application's UI handler, which reports the result through the owning
 * DevConnectCallback.
 */
package com.bririrex.app.ui.util;

import com.cam.selvonia_app.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.SdkContext;
import com.bririrex.app.sdk.utils.VRunnable;

class ConnectToDevTask extends VRunnable {
    int resultCode = -1;
    final DevConnectCallback outer;

    ConnectToDevTask(DevConnectCallback outer, String name) {
        super(name);
        this.outer = outer;
    }

    @Override
    protected void onEnd() {
        VApplication.getApplication().globalUiHanlder.post(new ConnectEndRunnable(this));
    }

    @Override
    public void vrun() {
        // Any non-zero code is a failure. Only two codes get extra handling here: 8194 forwards
        // message 264451 for the device, and 1996488789 shows the login-rejected toast. Other
        // codes pass on silently.
        resultCode = SdkContext.getInstance().deviceService.connect(outer.device,
                outer.device.connectType, false);
        if (resultCode != 0) {
            if (resultCode == 8194) {
                SdkContext.getInstance().deviceService.notifyMsg(264451, outer.device);
            } else if (resultCode == 1996488789) {
                ToastUtils.showShort(R.string.device_msg_login_rejectee);
            }
        }
    }
}
