/*
 * Per-file download and merge state inside a TrackRecord; done and merged change as the file is
 * fetched and merged, and prepareFiles fills startTime and duration.
 */
package com.bririrex.app.sdk.bz.location.model;

/**
 * One file of a camera track, named "..._<yyyyMMddHHmmss>_<seconds>...". type 0: a tar (or tar.gz)
 * of GPS text, 2: another tar, else plain text. startTime and duration are in ms.
 */
public class TrackFile {
    public String fileName;
    public int type;
    public boolean done;
    public int failCount;
    public long startTime, duration;
    /** Its points are in the record's track file. */
    public boolean merged;
}
