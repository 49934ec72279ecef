/*
 * A single eager instance receives host events and only writes them to the verbose log.
 */
package com.bririrex.app.sdk.bz.vod.service;

import com.bririrex.app.sdk.utils.VLog;

/**
 * Events the SDK hands to its host app: 2 when the user asks to buy or start remote service, 256
 * when the camera tab comes to the front. This host takes none of them, so they are only logged.
 */
public class RemotePlayCall {
    private static final RemotePlayCall instance = new RemotePlayCall();

    public static RemotePlayCall getInstance() {
        return instance;
    }

    public void actionEventCallBack(int event, Object data) {
        // data is added as text, so null logs as null.
        VLog.v("RemotePlayCall", "event " + event + " " + data);
    }
}
