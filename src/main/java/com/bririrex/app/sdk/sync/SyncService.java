/*
 * Keeps the auto-sync switch on top of MsgCenter's listener handling.
 */
package com.bririrex.app.sdk.sync;

import com.bririrex.app.sdk.msg.MsgCenter;

/**
 * Syncing the camera's files on its own; listeners of sync messages register on it.
 */
public class SyncService extends MsgCenter {
    /**
     * Read from SyncConfig when the service is built; a later change there reaches it only through
     * clearData.
     */
    private boolean autoSync = SyncConfig.enabled;

    public void setAutoSync(boolean autoSync) {
        this.autoSync = autoSync;
    }

    /** Forgets the sync state of a removed camera: back to the configured default. */
    public void clearData() {
        autoSync = SyncConfig.enabled;
    }
}
