package com.bririrex.app.sdk.player;

/**
 * Debug switches of the player side, set by GlobalConfig.init from custom_make_cfg.
 */
public class DebugFlags {
    public static boolean debug;
    public static boolean showDevInfo;
    public static boolean devLog;
    public static boolean devTools;
    public static boolean traceEnabled;
    public static boolean developer;

    public static void setDeveloper(boolean developer) {
        DebugFlags.developer = developer;
    }
}
