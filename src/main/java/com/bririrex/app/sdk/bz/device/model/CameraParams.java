/*
 * Plain holder of a camera's reported parameters with no behaviour; every field starts at 0, so 0
 * can also mean nothing was reported yet.
 */
package com.bririrex.app.sdk.bz.device.model;

/**
 * A camera's reported parameters: data traffic of its SIM, its place among associated cameras,
 * its card, stream bitrates and run time.
 */
public class CameraParams {
    /** Traffic totals and amounts used, of the directed and of the free data plan. */
    public long totalDirTraffic, totalFreeTraffic, usedDirTraffic, usedFreeTraffic;
    /** 1 master, 2 slave, 0 none. */
    public int relationship;
    public int buttonBattery;
    /** Card capacity and free space as reported (0 no card, -1 card error). */
    public int sdCapacity, sdSpare;
    /** Bitrates of the high, middle and low quality main (b) and sub (s) streams. */
    public int hbBitrate, hsBitrate, mbBitrate, msBitrate, lbBitrate, lsBitrate;
    /** Seconds since the camera started, and the start time (ms) worked out from it. */
    public int systemRunTime;
    /**
     * Nothing here links bootTime to systemRunTime; the two are set separately.
     */
    public long bootTime;
    /** Frame rates (fps) of the main and sub streams; 0 while unknown. */
    public int mainFrameRate, subFrameRate;
    /** The two halves of a level setting (0, 5, 10 or 15 each); LevelCodeUtils makes equal pairs levels 0 to 3. */
    public int levelA, levelB;
}
