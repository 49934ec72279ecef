/*
 * Answers from SdkContext's app-active flag each time it is asked and keeps no state of its own.
 */
package com.bririrex.app.sdk.network.wifi;

import com.bririrex.app.sdk.SdkContext;

/**
 * Decides when the phone may go back to its original network: not while an SDK screen is in
 * front, where the user is working with the camera.
 */
public class NetworkDispatcher {

    public boolean canRestore() {
        return !SdkContext.getInstance().isAppActive();
    }
}
