/*
 * Plain holder of one recorded stretch and its thumbnail package times, in seconds.
 */
package com.bririrex.app.sdk.bz.playback.model;

import java.util.List;

/**
 * A stretch of recording the camera keeps thumbnails of, in seconds (GMT); gpsTimes are the
 * times of its thumbnail packages.
 */
public class ThumbGroup {
    public long startTime;
    public long endTime;
    public List<Long> gpsTimes;
}
