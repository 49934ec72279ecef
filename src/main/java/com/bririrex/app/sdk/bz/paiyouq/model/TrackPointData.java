/*
 * Plain holder of one track point; PaiyouqManager.PointStore.addPoint checks its time against its
 * drive and stores the rest of its fields.
 */
package com.bririrex.app.sdk.bz.paiyouq.model;

/**
 * A point of a track worth showing on its own: an event the camera logged, or (type 7 / 8) the
 * track's start and end.
 */
public class TrackPointData {
    /** The line the camera logged the event with. */
    public String originalFlag;
    public int type;
    /** UTC, ms. */
    public long time;
    public String devBssid;
    public double latitude, longitude;
    /** km/h. */
    public float speed;
    public double elevation;
}
