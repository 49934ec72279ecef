/*
 * Abstract listener that adds connect-attempt callbacks to DeviceStateListener and keeps one
 * result code for the caller to read back.
 */
package com.bririrex.app.sdk.bz.network;

/**
 * Follows one attempt to get onto a network. onPreConn comes first with whether the phone is
 * already where it should be (returning true ends the attempt there); onConnecting is polled while
 * it runs (true cancels it); onConnectResult ends it. The result code is kept in uCode.
 */
public abstract class NetworkConnectListener implements DeviceStateListener {
    private int uCode;

    public abstract boolean onPreConn(boolean connected, boolean wifi);

    public abstract void onConnectResult(boolean connected, boolean wifi);

    /**
     * The default never cancels, so the attempt runs to its result.
     */
    public boolean onConnecting() {
        return false;
    }

    /**
     * The default ignores the error code; nothing here stores it in uCode.
     */
    public void onException(int code) {
    }

    public void setUCode(int uCode) {
        this.uCode = uCode;
    }

    public int getUCode() {
        return uCode;
    }
}
