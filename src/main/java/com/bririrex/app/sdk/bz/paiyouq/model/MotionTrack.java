/*
 * Plain holder of one drive's summary; PaiyouqManager.TrackStore.saveTrack copies each field into
 * a column of the track table, with createTime as the drive's key.
 */
package com.bririrex.app.sdk.bz.paiyouq.model;

/**
 * The summary of one drive, as saved: start time (ms), positions, top speed (km/h), time (s),
 * distance (m) and elevation ("sum/count", top and climb, in m).
 */
public class MotionTrack {
    public long createTime;
    public String startPos, endPos;
    /** 1 when the camera's sensors reported something abnormal. */
    public int sensorStatus;
    public float peakSpeed;
    public long totalTime;
    public int totalMileage;
    public String totalElevationStr;
    public double topElevation, addElevation;
}
