/*
 * Records the cloud session's validity and the time of its last update.
 */
package com.bririrex.app.sdk.bz.usermgr;

import com.bririrex.app.sdk.SdkContext;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;

/**
 * The session with the camera vendor's cloud: valid from a login on, and when it was last updated.
 * A new valid session fetches the current camera's unread alarm count.
 */
public class SessionManager {
    public volatile boolean valid;
    public volatile long updateTime;

    public void updateSession(boolean valid) {
        this.valid = valid;
        // The time is stamped on invalidation too; the unread query runs only when the session is
        // valid and a current camera exists.
        updateTime = System.currentTimeMillis();
        CameraDevice device = SdkContext.getInstance().deviceService.getCurrentDevice();
        if (valid && device != null) {
            SdkContext.getInstance().msgService.queryUnreadCount(device);
        }
    }
}
