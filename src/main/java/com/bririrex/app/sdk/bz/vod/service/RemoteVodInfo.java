/*
 * Static counters and limits for remote preview, shared by all code in the process.
 */
package com.bririrex.app.sdk.bz.vod.service;

/**
 * Today's use of remote preview against its daily limits.
 */
public class RemoteVodInfo {
    public static int usedCount;
    /** Minutes. */
    public static int usedTime;
    public static int maxCount = 20;
    public static int maxTime = 40;
    public static String carNumber;
}
