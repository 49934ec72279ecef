/*
 * Keeps a single recording flag that the start and stop callbacks set and clear.
 */
package com.bririrex.app.sdk.bz.record.controller;

/**
 * Whether a camera is recording, as it last reported.
 */
public class RecordController {
    public boolean recording;

    public void onRecordStarted() {
        recording = true;
    }

    public void onRecordStopped() {
        recording = false;
    }
}
