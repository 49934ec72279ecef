/*
 * Holds process-wide static debug switches as plain fields, all false or 0 until something sets
 * them.
 */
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
    /** The player state shown with the debug info; the players set it to 0 on an error. */
    public static int playState;

    /**
     * Sets only this class's flag; RemoteConfig.developer is a separate field.
     */
    public static void setDeveloper(boolean developer) {
        DebugFlags.developer = developer;
    }
}
