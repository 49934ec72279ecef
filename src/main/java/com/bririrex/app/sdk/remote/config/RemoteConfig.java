/*
 * Holds one process-wide static flag, false until something sets it.
 */
package com.bririrex.app.sdk.remote.config;

public class RemoteConfig {
    /** Set from the developers key of custom_make_cfg. */
    public static boolean developer;
}
