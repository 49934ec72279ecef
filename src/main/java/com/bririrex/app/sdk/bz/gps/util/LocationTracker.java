package com.bririrex.app.sdk.bz.gps.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.bririrex.app.sdk.SdkContext;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.location.model.GpsPoint;
import com.bririrex.app.sdk.bz.location.model.LocationInfo;
import com.bririrex.app.sdk.bz.location.model.TrackRecord;
import com.bririrex.app.sdk.bz.paiyouq.model.TrackPointData;
import com.bririrex.app.sdk.network.wifi.PathConfig;
import com.bririrex.app.sdk.utils.MapUtils;
import com.bririrex.app.sdk.utils.VLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

/**
 * Where the phone is (its last known fix, kept for a while) and the cameras' tracks: the records
 * kept under getTrackDir() and the track the camera is recording now.
 */
public class LocationTracker {
    /** The track being recorded: its points so far and where it ends. */
    public static class LiveTrack {
        public List<GpsPoint> routes = new ArrayList<>();
        public List<TrackPointData> events = new ArrayList<>();
        public long endTime;

        public synchronized void setRoutes(List<GpsPoint> routes, List<TrackPointData> events) {
            this.routes = routes;
            this.events = events;
        }

        public synchronized void update(GpsPoint last, long endTime) {
            if (last != null) {
                routes.add(last);
            }
            this.endTime = endTime;
        }
    }

    public final List<TrackRecord> trackRecords = new ArrayList<>();
    private final Context context;
    private final LiveTrack liveTrack = new LiveTrack();
    private LocationInfo lastInfo;
    private long lastInfoTime;
    private boolean stopped;

    public LocationTracker(Context context) {
        this.context = context;
    }

    /**
     * The phone's position from its newest known fix (GPS or network), reused for cacheSeconds; null
     * without a fix, without permission or after stop.
     */
    public synchronized LocationInfo getLocation(int cacheSeconds) {
        if (stopped) {
            return null;
        }
        if (lastInfo != null && System.currentTimeMillis() - lastInfoTime < cacheSeconds * 1000L) {
            return lastInfo;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                Location l = manager.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            }
        } catch (SecurityException | IllegalArgumentException e) {
            VLog.w("LocationTracker", "no location: " + e);
        }
        if (best == null) {
            return null;
        }
        lastInfo = new LocationInfo();
        lastInfo.lat = best.getLatitude();
        lastInfo.lng = best.getLongitude();
        lastInfo.locale = Locale.getDefault();
        lastInfoTime = System.currentTimeMillis();
        return lastInfo;
    }

    /** Forgets the kept position, so the next one is read again (in the current language). */
    public synchronized void refresh() {
        lastInfo = null;
    }

    public synchronized void stop() {
        stopped = true;
        lastInfo = null;
    }

    /** Sends a track message (721153 a record merged, 721155 the live track) to the SDK's listeners. */
    public void notifyMsg(int what, Object obj) {
        SdkContext.getInstance().msgCenter.notifyMsg(what, obj);
    }

    public LiveTrack getLiveTrack() {
        return liveTrack;
    }

    public void setLiveEndTime(long endTime) {
        liveTrack.endTime = endTime;
    }

    /** Tells the listeners (721153) once all of a record's files are in. */
    public void onTrackDownloaded(TrackRecord record, CameraDevice device) {
        if (record.isDownloaded()) {
            notifyMsg(721153, record);
        }
    }

    /** The folder of the tracks, ending with '/'. */
    public String getTrackDir() {
        return PathConfig.rootDir + "track/";
    }

    /** The camera dropped its downloads: the records are forgotten until reloadTracks. */
    public void stopDownload() {
        synchronized (trackRecords) {
            trackRecords.clear();
        }
    }

    /** Reads the records again from their folders ("<yyyyMMddHHmmss>_<seconds>") under getTrackDir(). */
    public void reloadTracks() {
        List<TrackRecord> records = new ArrayList<>();
        File[] folders = new File(getTrackDir()).listFiles();
        if (folders != null) {
            for (File f : folders) {
                Matcher m = TrackRecord.TIME_IN_NAME.matcher(f.getName());
                if (f.isDirectory() && m.matches()) {
                    TrackRecord r = new TrackRecord(getTrackDir());
                    r.folderName = f.getName();
                    r.startTime = MapUtils.parseCameraTimeStr(m.group(1), true);
                    r.totalTime = Long.parseLong(m.group(2)) * 1000;
                    records.add(r);
                }
            }
        }
        TrackRecord.sort(records, false);
        synchronized (trackRecords) {
            trackRecords.clear();
            trackRecords.addAll(records);
        }
    }
}
