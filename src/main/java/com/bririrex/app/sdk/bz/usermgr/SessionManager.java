package com.bririrex.app.sdk.bz.usermgr;

/**
 * The session with the camera vendor's cloud: valid from a login on, and when it was last updated.
 */
public class SessionManager {
    public volatile boolean valid;
    public volatile long updateTime;

    public void updateSession(boolean valid) {
        this.valid = valid;
        updateTime = System.currentTimeMillis();
    }
}
