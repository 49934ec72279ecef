/*
 * Tracks one reconnection with two flags set by the connection callbacks: running ends on a
 * connected pre-check, on any result, or on cancel.
 */
package com.bririrex.app.sdk.bz.network.model;

import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.network.NetworkConnectListener;

/**
 * One attempt to reconnect to a camera's access point. It runs from its creation for a device
 * until its result comes, or until it is cancelled.
 */
public class ConnectSession extends NetworkConnectListener {
    private boolean running;
    private boolean cancelled;

    /**
     * A session made without a device never counts as running.
     */
    public ConnectSession(CameraDevice device) {
        running = device != null;
    }

    public void cancel() {
        cancelled = true;
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public boolean onPreConn(boolean connected, boolean wifi) {
        if (connected) {
            running = false;
        }
        return connected;
    }

    @Override
    public void onConnectResult(boolean connected, boolean wifi) {
        running = false;
    }

    /**
     * Returns the cancel flag; cancel also stops running at once, without waiting for a result.
     */
    @Override
    public boolean onConnecting() {
        return cancelled;
    }
}
