package com.bririrex.app.sdk.bz.paiyouq.service;

import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.location.model.TrackRecord;
import com.bririrex.app.sdk.bz.paiyouq.model.MotionTrack;
import com.bririrex.app.sdk.bz.paiyouq.model.TrackPointData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The drives saved from the cameras' tracks and their points, held in memory by track start time.
 */
public class PaiyouqManager {
    private static final PaiyouqManager instance = new PaiyouqManager();

    public final TrackStore trackStore = new TrackStore();
    public final PointStore pointStore = new PointStore();

    public static PaiyouqManager getInstance() {
        return instance;
    }

    public static class TrackStore {
        public final Map<Long, MotionTrack> tracks = new TreeMap<>();

        /** Saves the drive, replacing an earlier save of the same track, with its points. */
        public synchronized void saveTrack(MotionTrack track, TrackRecord record, CameraDevice device,
                                           List<TrackPointData> points) {
            tracks.put(track.createTime, track);
            instance.pointStore.points.put(record.startTime, new ArrayList<>(points));
        }
    }

    public static class PointStore {
        public final Map<Long, List<TrackPointData>> points = new TreeMap<>();

        /** Adds a point to the track starting at startTime; one outside a known totalTime is dropped. */
        public synchronized void addPoint(TrackPointData point, long startTime, long totalTime) {
            if (totalTime > 0 && (point.time < startTime || point.time > startTime + totalTime)) {
                return;
            }
            List<TrackPointData> list = points.get(startTime);
            if (list == null) {
                list = new ArrayList<>();
                points.put(startTime, list);
            }
            list.add(point);
        }
    }
}
