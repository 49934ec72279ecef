/*
 * Holds one drive's track files in four lists with the merged track file's details, and steps
 * through downloading and merging them. Files are fetched in list order through nextFile until
 * isDownloaded; prepareFiles then fills times and renames tar files to their text, and getNewFiles
 * hands out each downloaded GPS file once for merging. newTrackFileName builds the merged file's
 * name from the current counts, so it is called after they are updated.
 */
package com.bririrex.app.sdk.bz.location.model;

import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.MapUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One drive the camera recorded a track of: its folder "<yyyyMMddHHmmss>_<seconds>" under dir, the
 * camera's files of it, and the merged track file "GPS_<start>_<seconds>_<sensorStatus>_<lines>.txt".
 * Times are ms; a live record (the camera still recording it) has no totalTime yet.
 */
public class TrackRecord {
    /** "<yyyyMMddHHmmss>_<seconds>" in a record folder's or a track file's name. */
    public static final Pattern TIME_IN_NAME = Pattern.compile("([0-9]{14})_([0-9]{1,8})");

    public final String dir;
    public String folderName, trackFileName, cacheFileName;
    public long startTime, duration, totalTime;
    public int lineNum, gsvLineNum, sensorStatus;
    public float peakSpeed;
    public boolean hasElevation;
    public GpsPoint firstPoint, lastPoint;
    public List<TrackFile> gpsFiles = new ArrayList<>(), accFiles = new ArrayList<>(),
            rawFiles = new ArrayList<>(), eventFiles = new ArrayList<>();

    public TrackRecord(String dir) {
        // The trailing '/' is added only when missing, so getDirPath can always append the folder
        // name.
        this.dir = dir.endsWith("/") ? dir : dir + "/";
    }

    /**
     * Sets done on every file of the given list, such as false to fetch them all again.
     */
    public static void setDone(List<TrackFile> files, boolean done) {
        for (TrackFile f : files) {
            f.done = done;
        }
    }

    private List<TrackFile> allFiles() {
        // A fresh list on each call, in gps, acc, raw, event order; this order decides what
        // nextFile returns first.
        List<TrackFile> all = new ArrayList<>(gpsFiles);
        all.addAll(accFiles);
        all.addAll(rawFiles);
        all.addAll(eventFiles);
        return all;
    }

    /** The first file not downloaded yet, GPS files first; null when all are. */
    public TrackFile nextFile() {
        for (TrackFile f : allFiles()) {
            if (!f.done) {
                return f;
            }
        }
        return null;
    }

    public boolean isDownloaded() {
        // A record with no files at all counts as downloaded.
        return nextFile() == null;
    }

    public boolean isLive() {
        // totalTime 0 marks it live, so a folder named with "_0" seconds also reads as live.
        return totalTime == 0;
    }

    /**
     * Readies the downloaded GPS files for merging: each gets the start and length its name carries,
     * and a tar one is read as the text it unpacked to (same name, ".txt").
     */
    public void prepareFiles() {
        for (TrackFile f : gpsFiles) {
            Matcher m = TIME_IN_NAME.matcher(f.fileName);
            // find() looks anywhere in the name, so "GPS_<14 digits>_60.tar" gives duration 60000
            // ms; a name without the pattern keeps the old values.
            if (m.find()) {
                f.startTime = MapUtils.parseCameraTimeStr(m.group(1), true);
                f.duration = Long.parseLong(m.group(2)) * 1000;
            }
            // Only done tar types are renamed, once, since a ".txt" name is left alone; the new
            // name is FileUtils.getFileNameNoEx's result plus ".txt", and files not done keep
            // their camera name for download.
            if (f.done && (f.type == 0 || f.type == 2) && !f.fileName.endsWith(".txt")) {
                f.fileName = FileUtils.getFileNameNoEx(f.fileName) + ".txt";
            }
        }
    }

    /** The downloaded GPS files not merged yet, oldest first; they count as merged from now on. */
    public ArrayList<TrackFile> getNewFiles() {
        ArrayList<TrackFile> list = new ArrayList<>();
        for (TrackFile f : gpsFiles) {
            // Marking merged before the merge runs means each file is returned by only one call; a
            // file whose text is missing on the phone stays unmerged and is offered again next
            // time.
            if (f.done && !f.merged && new File(getDirPath() + f.fileName).exists()) {
                f.merged = true;
                list.add(f);
            }
        }
        Collections.sort(list, new Comparator<TrackFile>() {
            @Override
            public int compare(TrackFile a, TrackFile b) {
                // Oldest first by startTime, which prepareFiles sets; without it all start at 0
                // and keep their list order, as this sort is stable.
                return Long.compare(a.startTime, b.startTime);
            }
        });
        return list;
    }

    /** The record's folder, ending with '/'. */
    public String getDirPath() {
        // folderName must be set first, else the path contains "null".
        return dir + folderName + "/";
    }

    public String getTrackFilePath() {
        return getDirPath() + trackFileName;
    }

    public String newTrackFileName() {
        // duration 600000, sensorStatus 1 and lineNum 3600 give "GPS_<start>_600_1_3600.txt";
        // integer division drops part seconds, so 600999 ms also writes 600, and LocationTracker's
        // TRACK_FILE reads these fields back.
        return "GPS_" + MapUtils.formatCameraTimeStr(startTime, false) + "_" + duration / 1000 + "_"
                + sensorStatus + "_" + lineNum + ".txt";
    }

    /** Sorts by start time, ascending or descending. */
    public static void sort(List<TrackRecord> records, final boolean ascending) {
        Collections.sort(records, new Comparator<TrackRecord>() {
            @Override
            public int compare(TrackRecord a, TrackRecord b) {
                // Long.compare avoids the overflow that subtracting times could cause.
                return ascending ? Long.compare(a.startTime, b.startTime) : Long.compare(b.startTime, a.startTime);
            }
        });
    }

    @Override
    public String toString() {
        return "TrackRecord{" + folderName + ", track=" + trackFileName + ", lines=" + lineNum + "}";
    }
}
