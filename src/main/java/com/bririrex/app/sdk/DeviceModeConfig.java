/*
 * Static switches for how the SDK is embedded. They start at Java's zero and false and mean
 * nothing until set.
 */
package com.bririrex.app.sdk;

/**
 * How the SDK sits in its host app, set by GlobalConfig.init for the embedded platforms: which of
 * login, share and storage the host supplies, and whether the camera can be reached remotely.
 */
public class DeviceModeConfig {
    public static int appType;
    public static boolean embedded;
    public static boolean hostLogin;
    public static boolean hostShare;
    public static boolean hostStorage;
    public static boolean supportRemote;
}
