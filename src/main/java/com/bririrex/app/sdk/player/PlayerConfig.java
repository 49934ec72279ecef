package com.bririrex.app.sdk.player;

/**
 * Switches of the live-view players.
 */
public class PlayerConfig {
    /** Log every drawn frame. */
    public static boolean isDebug;
    /** Log the frames drawn per second. */
    public static boolean isCountRefresh;
    /** Take the live stream over TCP (VPlayerConst.tcpPort) instead of UDP. */
    public static boolean isTcpMode;
    /** 1 until the hardware decoder fails to start, then 0. */
    public static int hwDecodeStatus = 1;
}
