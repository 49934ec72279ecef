/*
 * Caches the phone's position with its geocoded address, and builds the list of camera track
 * records either from the camera's TRACK_QUERY reply or from the track folders on the phone. The
 * constructor registers it with the device service and starts a TrackDownloadManager, so a camera
 * connecting triggers reloadTracks. trackRecords is public and is only ever rebuilt under its own
 * lock, while the position cache is guarded by the tracker's monitor. LiveTrack holds the route of
 * the drive in progress, and messages go out through SdkContext's msgCenter.
 */
package com.bririrex.app.sdk.bz.gps.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.bririrex.app.sdk.SdkContext;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.location.model.GpsPoint;
import com.bririrex.app.sdk.bz.location.model.LocationInfo;
import com.bririrex.app.sdk.bz.location.model.TrackFile;
import com.bririrex.app.sdk.bz.location.model.TrackRecord;
import com.bririrex.app.sdk.bz.device.AlarmListener;
import com.bririrex.app.sdk.cmd.CommandSender;
import com.bririrex.app.sdk.cmd.CommandType;
import com.bririrex.app.sdk.net.message.DeviceMessage;
import com.bririrex.app.sdk.net.message.JsonMessage;
import com.bririrex.app.sdk.bz.paiyouq.model.TrackPointData;
import com.bririrex.app.sdk.network.wifi.PathConfig;
import com.bririrex.app.sdk.utils.MapUtils;
import com.bririrex.app.sdk.utils.VLog;

import org.json.JSONArray;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Where the phone is (its last known fix, kept for a while) and the cameras' tracks: the records
 * kept under getTrackDir() and the track the camera is recording now.
 */
public class LocationTracker implements AlarmListener {
    /** A drive's merged track file: GPS_<start>_<seconds>_<sensorStatus>_<lines>.txt. */
    private static final Pattern TRACK_FILE = Pattern.compile("GPS_[0-9]{14}_([0-9]+)_([0-9]+)_([0-9]+)\\.txt");

    /** The track being recorded: its points so far and where it ends. */
    public static class LiveTrack {
        /**
         * Both lists are public and mutable: setRoutes swaps in the caller's lists themselves, not
         * copies, and update appends to whichever list is current.
         */
        public List<GpsPoint> routes = new ArrayList<>();
        public List<TrackPointData> events = new ArrayList<>();
        public long endTime;

        public synchronized void setRoutes(List<GpsPoint> routes, List<TrackPointData> events) {
            this.routes = routes;
            this.events = events;
        }

        /**
         * A null point only moves endTime, so the live track can be extended in time without a new
         * fix.
         */
        public synchronized void update(GpsPoint last, long endTime) {
            if (last != null) {
                routes.add(last);
            }
            this.endTime = endTime;
        }
    }

    /**
     * Read by other classes; every write here replaces its contents under synchronized
     * (trackRecords).
     */
    public final List<TrackRecord> trackRecords = new ArrayList<>();
    private final Context context;
    private final LiveTrack liveTrack = new LiveTrack();
    /**
     * lastInfo and lastInfoTime form the position cache; getLocation returns lastInfo while it is
     * younger than the caller's cacheSeconds.
     */
    private LocationInfo lastInfo;
    private Geocoder geocoder;
    private long lastInfoTime;
    /**
     * Once set by stop, getLocation returns null from then on; nothing here sets it back to false.
     */
    private boolean stopped;

    /**
     * Also the cameras' track manager: it hears them connect and downloads their tracks. It
     * registers before its TrackDownloadManager, so a camera's drives are read before they download.
     */
    public LocationTracker(Context context) {
        this.context = context;
        // A Geocoder keeps the locale it was built with; refresh builds a new one so addresses
        // follow a language change.
        geocoder = new Geocoder(context, Locale.getDefault());
        SdkContext.getInstance().deviceService.register(this);
        // The manager is given this tracker, and no field here holds it, so it lives only through
        // whatever registerListener attaches it to.
        new TrackDownloadManager(context, this).registerListener();
    }

    /**
     * The phone's position from its newest known fix (GPS or network) with its address (Geocoder),
     * reused for cacheSeconds; null without a fix, without permission or after stop.
     */
    public synchronized LocationInfo getLocation(int cacheSeconds) {
        if (stopped) {
            return null;
        }
        // The multiplication is done in long so large cacheSeconds cannot overflow int; with
        // cacheSeconds 30, a fix read 29 s ago is returned as it is and one read 31 s ago is read
        // again, and with 0 the cache is bypassed whenever time has moved forward.
        if (lastInfo != null && System.currentTimeMillis() - lastInfoTime < cacheSeconds * 1000L) {
            return lastInfo;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            // GPS and network fixes are compared by their own timestamps, so the newer wins even
            // if less precise: a network fix from 2 s ago beats a GPS fix from 10 s ago.
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                Location l = manager.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            }
        } catch (SecurityException | IllegalArgumentException e) {
            VLog.w("LocationTracker", "no location: " + e);
        }
        // With no fix, an expired lastInfo and its time are kept but not returned.
        if (best == null) {
            return null;
        }
        // A new LocationInfo is made each time, so objects handed out earlier are not changed by
        // later reads.
        lastInfo = new LocationInfo();
        lastInfo.lat = best.getLatitude();
        lastInfo.lng = best.getLongitude();
        lastInfo.locale = Locale.getDefault();
        try {
            List<Address> found = geocoder.getFromLocation(lastInfo.lat, lastInfo.lng, 1);
            if (found != null && !found.isEmpty()) {
                Address a = found.get(0);
                // An Address with no lines reports index -1, so address falls back to an empty
                // string instead of failing.
                lastInfo.address = a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : "";
                lastInfo.country = a.getCountryName();
                lastInfo.province = a.getAdminArea();
                lastInfo.city = a.getLocality();
                lastInfo.district = a.getSubLocality();
                lastInfo.street = a.getThoroughfare();
                lastInfo.streetNumber = a.getSubThoroughfare();
            }
        } catch (IOException | IllegalArgumentException e) {
            VLog.w("LocationTracker", "no address for the position: " + e);
        }
        // The time is taken after the geocoder call, so the cache age counts from when the address
        // was ready.
        lastInfoTime = System.currentTimeMillis();
        return lastInfo;
    }

    /** Forgets the kept position, so the next one is read again (its address in the current language). */
    public synchronized void refresh() {
        lastInfo = null;
        geocoder = new Geocoder(context, Locale.getDefault());
    }

    /**
     * Affects only getLocation; track loading and the live track keep working after it.
     */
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
        // A partial record sends nothing; the message goes out on any call made once every GPS,
        // acc, raw and event file is done.
        if (record.isDownloaded()) {
            notifyMsg(721153, record);
        }
    }

    /** The folder of the tracks, ending with '/'. */
    public String getTrackDir() {
        // PathConfig.rootDir is read on every call, so a changed root takes effect at once.
        return PathConfig.rootDir + "track/";
    }

    /** The camera dropped its downloads: the records are forgotten until reloadTracks. */
    public void stopDownload() {
        // Only the in-memory list is emptied; the folders on the phone stay, so reloadTracks
        // without a camera rebuilds from them.
        synchronized (trackRecords) {
            trackRecords.clear();
        }
    }

    /** The connected camera's drives are read when it connects, before its tracks download. */
    @Override
    public void onDeviceConnected(CameraDevice device) {
        // TRACK_QUERY is sent synchronously, so the caller waits for the camera's reply before
        // this returns.
        reloadTracks(device);
    }

    /** Reads the records again: the current camera's when it is connected, else their folders. */
    public void reloadTracks() {
        CameraDevice device = SdkContext.getInstance().deviceService.getCurrentDevice();
        // A current but disconnected camera counts as none, so the phone's folders are listed
        // instead.
        reloadTracks(device != null && device.isConnected ? device : null);
    }

    /**
     * The camera's drives (TRACK_QUERY) with their packages, or without a camera the folders
     * ("<yyyyMMddHHmmss>_<seconds>") under getTrackDir(). A drive's merged track file in its folder
     * tells which packages are in it already: those count as downloaded and merged.
     */
    private void reloadTracks(CameraDevice device) {
        // Keyed by folder name in the camera's order; a repeated folder keeps its first position
        // but the last files array.
        Map<String, JSONArray> cameraRecords = new LinkedHashMap<>();
        if (device != null) {
            DeviceMessage reply = CommandSender.sendCmd(device, CommandType.TRACK_QUERY, null);
            // A fault, or a reply without "records", gives no drives; a connected camera then
            // yields an empty list, since the phone's folders are read only without a camera.
            JSONArray list = reply.faultNo == 0 ? ((JsonMessage) reply).json.optJSONArray("records") : null;
            for (int i = 0; list != null && i < list.length(); i++) {
                // A missing "folder" becomes the key "" and fails the name check later; a missing
                // "files" leaves that record without packages.
                cameraRecords.put(list.optJSONObject(i).optString("folder"), list.optJSONObject(i).optJSONArray("files"));
            }
        }
        List<TrackRecord> records = new ArrayList<>();
        // With a camera only its folders are used, without one only the phone's; the set drops
        // duplicates either way.
        Set<String> folders = new LinkedHashSet<>(cameraRecords.keySet());
        String[] local = device == null ? new File(getTrackDir()).list() : null;
        if (local != null) {
            folders.addAll(Arrays.asList(local));
        }
        for (String folder : folders) {
            Matcher m = TrackRecord.TIME_IN_NAME.matcher(folder);
            // matches() needs the whole name to fit <14 digits>_<1 to 8 digits>, so stray files
            // and other names are skipped.
            if (!m.matches()) {
                continue;
            }
            TrackRecord r = new TrackRecord(getTrackDir());
            r.folderName = folder;
            r.startTime = MapUtils.parseCameraTimeStr(m.group(1), true);
            // A folder ending "_600" gives totalTime 600000 ms.
            r.totalTime = Long.parseLong(m.group(2)) * 1000;
            // The record's folder on the phone is listed even for a camera's drive, so an existing
            // merged file is found; a folder not yet created lists null and the loop does nothing.
            String[] names = new File(r.getDirPath()).list();
            for (int i = 0; names != null && i < names.length; i++) {
                Matcher t = TRACK_FILE.matcher(names[i]);
                if (t.matches()) {
                    // If several names match, the last one listed wins; duration here is the
                    // merged span from the file name, separate from totalTime.
                    r.trackFileName = names[i];
                    r.duration = Long.parseLong(t.group(1)) * 1000;
                    r.sensorStatus = Integer.parseInt(t.group(2));
                    r.lineNum = Integer.parseInt(t.group(3));
                }
            }
            JSONArray files = cameraRecords.get(folder);
            for (int i = 0; files != null && i < files.length(); i++) {
                TrackFile f = new TrackFile();
                f.fileName = files.optJSONObject(i).optString("name");
                f.type = files.optJSONObject(i).optInt("type");
                Matcher t = TrackRecord.TIME_IN_NAME.matcher(f.fileName);
                // A package's end is its start plus its seconds; with a merged file of 300 s, a
                // package starting 240 s into the record with "_60" ends exactly at 300 s and
                // counts as merged, while one ending at 360 s does not. Without a merged file, or
                // with no time in the name, the package stays not done and is fetched.
                if (t.find()) {
                    long end = MapUtils.parseCameraTimeStr(t.group(1), true) + Long.parseLong(t.group(2)) * 1000;
                    f.merged = f.done = r.trackFileName != null && end <= r.startTime + r.duration;
                }
                r.gpsFiles.add(f);
            }
            records.add(r);
        }
        // Newest record first.
        TrackRecord.sort(records, false);
        synchronized (trackRecords) {
            // The new list is built outside the lock and swapped in with clear and addAll under
            // it, so readers holding the lock never see a half-built list.
            trackRecords.clear();
            trackRecords.addAll(records);
        }
    }
}
