/*
 * Holds one static default for automatic sync, read by SyncService.
 */
package com.bririrex.app.sdk.sync;

public class SyncConfig {
    /** Whether camera files are synced on their own; GlobalConfig.init turns it off for ddp. */
    public static boolean enabled = true;
}
