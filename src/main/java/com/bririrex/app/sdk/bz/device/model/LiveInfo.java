/*
 * Live state of one camera: isSharing reads status, and ShareInfo holds the current share's
 * figures, which cleareLastState sets to zero.
 */
package com.bririrex.app.sdk.bz.device.model;

/**
 * A camera's live stream and its sharing.
 */
public class LiveInfo {
    /** The camera's live status; 1 while it shares its stream. */
    public int status;
    /** The camera's link to the message broker, 1 connected. */
    public int mqttStatus = 1;
    public String deviceCId, devUuid;
    public final ShareInfo shareInfo = new ShareInfo();

    public boolean isSharing() {
        return status == 1;
    }

    /** The running share: its length, data used and data left. */
    public static class ShareInfo {
        public long shareTimeDuration, currentUsed, currentSpareDataFlow;

        /** Forgets the last share, so the next one starts from nothing. */
        public void cleareLastState() {
            shareTimeDuration = 0;
            currentUsed = 0;
            currentSpareDataFlow = 0;
        }
    }
}
