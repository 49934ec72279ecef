/*
 * Plain holder of a recording's name and its download progress counters.
 */
package com.bririrex.app.sdk.bz.playback.model;

/**
 * A recording the camera has a thumbnail of; downloaded == total once all of it is on the phone.
 */
public class ThumbItem {
    public String name;
    public int downloaded;
    public int total;
}
