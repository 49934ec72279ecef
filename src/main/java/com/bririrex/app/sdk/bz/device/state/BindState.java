/*
 * One process-wide flag, static and unsynchronised, shared by all callers.
 */
package com.bririrex.app.sdk.bz.device.state;

public class BindState {
    /** True while a camera is being bound to the user; the camera tab clears it. */
    public static boolean isBinding;
}
