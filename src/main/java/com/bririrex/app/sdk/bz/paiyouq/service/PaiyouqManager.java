/*
 * Writes drives and their points through the app's ContentResolver, each store serializing its own
 * writes with its lock. saveTrack replaces the drive's row, keyed by createTime, then hands each
 * point to the singleton's PointStore, which files it under the record's start time and filters it
 * by the record's duration. Both stores look the resolver up anew on each write.
 */
package com.bririrex.app.sdk.bz.paiyouq.service;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.bririrex.app.sdk.SdkContext;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.location.model.TrackRecord;
import com.bririrex.app.sdk.bz.paiyouq.dao.TrackDao;
import com.bririrex.app.sdk.bz.paiyouq.dao.TrackPointDao;
import com.bririrex.app.sdk.bz.paiyouq.model.MotionTrack;
import com.bririrex.app.sdk.bz.paiyouq.model.TrackPointData;

import java.util.List;

/**
 * The drives saved from the cameras' tracks and their points, in VYProvider's track and trackpoint
 * tables; a drive is known by its start time (create_time), its points by their drive's (track_time).
 */
public class PaiyouqManager {
    private static final PaiyouqManager instance = new PaiyouqManager();

    public final TrackStore trackStore = new TrackStore();
    public final PointStore pointStore = new PointStore();

    public static PaiyouqManager getInstance() {
        return instance;
    }

    /**
     * Comes from SdkContext's application context and is fetched per write rather than kept.
     */
    private static ContentResolver resolver() {
        return SdkContext.getInstance().appContext.getContentResolver();
    }

    public static class TrackStore {

        /** Saves the drive, replacing an earlier save of the same drive, and adds its points. */
        public synchronized void saveTrack(MotionTrack track, TrackRecord record, CameraDevice device,
                                           List<TrackPointData> points) {
            // Every summary field maps to one column; the device is known only by its bssid.
            ContentValues v = new ContentValues();
            v.put("create_time", track.createTime);
            v.put("dev_bssid", device.bssid);
            v.put("track_file", record.getTrackFilePath());
            v.put("start_pos", track.startPos);
            v.put("end_pos", track.endPos);
            v.put("sensor_status", track.sensorStatus);
            v.put("peak_speed", track.peakSpeed);
            v.put("total_time", track.totalTime);
            v.put("total_mileage", track.totalMileage);
            v.put("total_elevation", track.totalElevationStr);
            v.put("top_elevation", track.topElevation);
            v.put("add_elevation", track.addElevation);
            // Deleting by create_time first keeps one row per drive when the same drive is saved
            // again.
            resolver().delete(TrackDao.CONTENT_URI, "create_time=?", new String[]{String.valueOf(track.createTime)});
            resolver().insert(TrackDao.CONTENT_URI, v);
            for (TrackPointData p : points) {
                // Points are keyed by the record's startTime, not track.createTime, and filtered
                // by record.totalTime.
                instance.pointStore.addPoint(p, record.startTime, record.totalTime);
            }
        }
    }

    public static class PointStore {

        /** Adds a point to the drive starting at startTime; one outside a known totalTime is dropped. */
        public synchronized void addPoint(TrackPointData point, long startTime, long totalTime) {
            // Points on the bounds are kept: with startTime 1000 and totalTime 500, times 1000 to
            // 1500 pass and 1501 is dropped; a totalTime of 0 or less keeps every point.
            if (totalTime > 0 && (point.time < startTime || point.time > startTime + totalTime)) {
                return;
            }
            ContentValues v = new ContentValues();
            // track_time links the point to its drive.
            v.put("track_time", startTime);
            v.put("type", point.type);
            v.put("time", point.time);
            v.put("dev_bssid", point.devBssid);
            v.put("latitude", point.latitude);
            v.put("longitude", point.longitude);
            v.put("speed", point.speed);
            v.put("elevation", point.elevation);
            v.put("original_flag", point.originalFlag);
            resolver().insert(TrackPointDao.CONTENT_URI, v);
        }
    }
}
