/*
 * Reports whether feedback is available by asking GlobalConfig.supportsReport on every call,
 * keeping no state of its own.
 */
package com.bririrex.app.sdk.bz.feedback.service;

import com.bririrex.app.sdk.GlobalConfig;

/**
 * The user's reports to the camera vendor, on where the app's functions have them.
 */
public class FeedbackService {

    public boolean isEnabled() {
        return GlobalConfig.supportsReport();
    }
}
