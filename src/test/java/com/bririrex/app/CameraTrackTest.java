/*
 * Runs the app's SDK under Robolectric against a local camera stub that serves NMEA track files,
 * then checks what ends up in the track directory, the track and track-point content providers,
 * and the live track. Helpers build checksummed GPRMC and GPGGA sentences and lay them out as the
 * camera's drive folders under a temporary data directory, so drives must be recorded before
 * CameraServer.start and the camera connected only after it. Other tests call the GPS parsing,
 * fitting and merging utilities directly, drive the phone location module through shadowed
 * location and geocoder services, and run the sport overlay manager with a player whose position
 * the test sets.
 */
package com.bririrex.app;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkContext;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.filemgr.model.CropParam;
import com.bririrex.app.sdk.bz.gps.util.GprmcUtils;
import com.bririrex.app.sdk.bz.gps.util.LocationModule;
import com.bririrex.app.sdk.bz.gps.util.LocationTracker;
import com.bririrex.app.sdk.bz.location.model.LocationInfo;
import com.bririrex.app.sdk.bz.location.model.GpsPoint;
import com.bririrex.app.sdk.bz.location.model.TrackRecord;
import com.bririrex.app.sdk.bz.paiyouq.dao.TrackDao;
import com.bririrex.app.sdk.bz.paiyouq.dao.TrackPointDao;
import com.bririrex.app.sdk.bz.paiyouq.model.TrackPointData;
import com.bririrex.app.sdk.bz.gps.util.TrackDownloadManager;
import com.bririrex.app.sdk.network.wifi.PathConfig;
import com.bririrex.app.sdk.player.BasePlayer;
import com.bririrex.app.ui.handlerview.ddsport.SportHandlerMgr;
import com.bririrex.app.ui.handlerview.ddsport.SportHandlerView;
import com.bririrex.app.sdk.utils.MapUtils;
import com.selvonia.stubs.CameraServer;
import com.selvonia.stubs.CameraTracks;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import static com.selvonia.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The camera's GPS tracks downloaded and merged on connect, GPS series fitted to videos, the phone's location, the sport overlay. */
@RunWith(RobolectricTestRunner.class)
public class CameraTrackTest {
    /** 2026-12-15 08:00:00 on the phone's (and camera's) clock. */
    private static final long T0 = new Calendar.Builder().setDate(2026, 11, 15).setTimeOfDay(8, 0, 0).build().getTimeInMillis();
    /** About 100 m northwards in degrees. */
    private static final double STEP = 0.0009;

    /**
     * Robolectric's application, shared by the content-resolver queries, the location manager and
     * the overlay views below.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Path data;
    private CameraServer camera;

    @Before
    public void setUp() throws Exception {
        // Initialises the app's SDK on that application; every SdkContext singleton the tests read
        // is used after this call.
        VApplication.getApplication().initApplication(app);
        // Fresh per test; the camera stub serves its drives from here.
        data = Files.createTempDirectory("camera-data");
        // Empties the tracker's track directory so drive folders and merged files from an earlier
        // test cannot match the file-name filters below.
        deleteAll(new File(SdkContext.getInstance().locationModule.tracker.getTrackDir()).toPath());
    }

    @After
    public void tearDown() throws Exception {
        // Tests that never start the stub leave this null.
        if (camera != null) {
            camera.stop();
        }
        deleteAll(data);
    }

    // ---- NMEA made by the tests ----

    static String nmea(String body) {
        // The checksum is the XOR of every character between '$' and '*', written as two
        // upper-case hex digits; for example, a body of "A" gives "*41".
        int sum = 0;
        for (char c : body.toCharArray()) {
            sum ^= c;
        }
        return "$" + body + String.format("*%02X", sum);
    }

    private static String utc(String pattern, long t) {
        // Formats in UTC whatever the default zone, because NMEA times and dates are UTC.
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(t);
    }

    static String rmc(long t, double lat, double lng, double knots) {
        // Coordinates are written as degrees and decimal minutes: latitude 22.5 becomes 22 and 0.5
        // × 60 = 30 minutes, "2230.0000", and longitude 114.25 becomes "11415.0000" with three
        // degree digits. The hemispheres are fixed at N and E, so only positive coordinates are
        // encoded correctly. The status is always A (valid).
        return nmea(String.format(Locale.US, "GPRMC,%s.00,A,%02d%07.4f,N,%03d%07.4f,E,%.2f,0.0,%s,,,A", utc("HHmmss", t),
                (int) lat, (lat - (int) lat) * 60, (int) lng, (lng - (int) lng) * 60, knots, utc("ddMMyy", t)));
    }

    static String gga(long t, double lat, double lng, double elevation) {
        // Same coordinate encoding as rmc; fix quality 1, eight satellites, and the elevation in
        // metres with one decimal.
        return nmea(String.format(Locale.US, "GPGGA,%s.00,%02d%07.4f,N,%03d%07.4f,E,1,08,1.0,%.1f,M,0.0,M,,", utc("HHmmss", t),
                (int) lat, (lat - (int) lat) * 60, (int) lng, (lng - (int) lng) * 60, elevation));
    }

    private static String stamp(long t) {
        // Uses the default time zone, unlike the UTC sentence times, for the folder and file names
        // the camera uses.
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(t);
    }

    /** A camera segment: a fix every 10 s moving STEP north each, from start for seconds. */
    private static String segment(long start, int seconds, double lat0) {
        StringBuilder sb = new StringBuilder();
        // Produces one fix every 10 s, so 300 s gives 30 fixes. The integer division s / 10 counts
        // the steps. Elevation cycles through 100, 101, 102, and 19.44 knots is 36.0 km/h.
        for (int s = 0; s < seconds; s += 10) {
            double lat = lat0 + s / 10 * STEP;
            sb.append(rmc(start + s * 1000L, lat, 114.0, 19.44)).append('\n')
                    .append(gga(start + s * 1000L, lat, 114.0, 100 + s / 10 % 3)).append('\n')
                    .append(nmea("GSENSOR,0.01,0.02,0.98,0")).append('\n');
        }
        // Only the final GSENSOR line of a segment is followed by this end marker, which the first
        // test relies on to target that line alone.
        return sb.append("$GPSENDTIME\n").toString();
    }

    private void record(long start, int seconds, String... segments) throws Exception {
        // The folder is named <start stamp>_<seconds>, for example "..._600".
        Path dir = Files.createDirectories(data.resolve("track/" + stamp(start) + "_" + seconds));
        // One segment with positive seconds takes that length; otherwise each file says 300. So
        // record(live, 0, …) writes a _300 file into folder _0, and a 600 s drive of two segments
        // gets two _300 files.
        int length = segments.length == 1 && seconds > 0 ? seconds : 300;
        for (int i = 0; i < segments.length; i++) {
            // Segment i is named for a start 300 s after segment i-1.
            Files.write(dir.resolve("GPS_" + stamp(start + i * 300000L) + "_" + length + ".txt"), segments[i].getBytes(StandardCharsets.US_ASCII));
        }
    }

    private static void deleteAll(Path dir) throws Exception {
        if (Files.exists(dir)) {
            try (Stream<Path> s = Files.walk(dir)) {
                // Reverse order deletes children before their directories; failed deletes are
                // ignored.
                s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }

    private CameraDevice connectCamera() throws Exception {
        // The device is addressed by the stub's port on loopback.
        CameraDevice device = new CameraDevice("127.0.0.1:" + camera.port());
        device.bssid = "02:00:00:00:00:14";
        // the camera's Wi-Fi key, which logs on as its default user
        device.password = GlobalConfig.defaultPassword;
        SdkContext.getInstance().deviceService.setActiveDevice(device);
        assertEquals(0, SdkContext.getInstance().deviceService.connect(device, 0, false));
        return device;
    }

    private List<String> rows(android.net.Uri uri, String column, String order) {
        List<String> values = new ArrayList<>();
        // No projection or selection; a null order leaves the provider's order. The cursor is
        // closed by the try block.
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, order)) {
            while (c.moveToNext()) {
                // Throws if the provider has no such column, instead of reading index -1.
                values.add(c.getString(c.getColumnIndexOrThrow(column)));
            }
        }
        return values;
    }

    private static double value(List<String> row, int i) {
        // Provider values come back as strings and are parsed here.
        return Double.parseDouble(row.get(i));
    }

    // ---- the camera's tracks on connect ----

    @Test
    public void connectingDownloadsMergesAndStoresTheCamerasTracks() throws Exception {
        long live = T0 + 3600000L;
        // Matches the final sensor line and end marker of segment(...), so the replace below
        // rewrites only a segment's end.
        String sensor = nmea("GSENSOR,0.01,0.02,0.98,0") + "\n$GPSENDTIME";
        // The first segment gets three changes: GPEVENT,1 before the 50 s fix (point 5); a
        // standing fix at 105 s with speed 0 and elevation 101 before the 110 s fix; and, at the
        // end, an abnormal sensor line, GPEVENT,3 and an 80-knot fix at 310 s, past the 300 s
        // window.
        String first = segment(T0, 300, 22.0)
                .replace(rmc(T0 + 50000, 22.0 + 5 * STEP, 114.0, 19.44), nmea("GPEVENT,1") + "\n" + rmc(T0 + 50000, 22.0 + 5 * STEP, 114.0, 19.44))
                .replace(rmc(T0 + 110000, 22.0 + 11 * STEP, 114.0, 19.44), rmc(T0 + 105000, 22.0 + 10 * STEP, 114.0, 0) + "\n"
                        + gga(T0 + 105000, 22.0 + 10 * STEP, 114.0, 101) + "\n" + rmc(T0 + 110000, 22.0 + 11 * STEP, 114.0, 19.44))
                .replace(sensor, nmea("GSENSOR,1.90,0.20,0.98,1") + "\n" + nmea("GPEVENT,3") + "\n" + rmc(T0 + 310000, 22.5, 114.0, 80) + "\n$GPSENDTIME");
        // Continues northwards from where the first segment's 30 steps end.
        String second = segment(T0 + 300000, 300, 22.0 + 30 * STEP);
        record(T0, 600, first, second);
        // A 120 s live drive with 12 fixes, in folder _0.
        record(live, 0, segment(live, 120, 23.0));
        camera = CameraServer.start(0, data);

        CameraDevice device = connectCamera();
        LocationTracker tracker = SdkContext.getInstance().locationModule.tracker;
        // Waits until both drives have a track row and the live track has taken in the 12 fixes.
        waitFor(() -> rows(TrackDao.CONTENT_URI, "create_time", null).size() == 2 && tracker.getLiveTrack().routes.size() >= 12);

        // the finished drive: both segments in one file, the fix after its window and the standing one left out
        File folder = new File(tracker.getTrackDir() + stamp(T0) + "_600");
        // Expects the merged name GPS_<start>_600_<flag>_<points>; the flag is 1 in this drive,
        // which has an abnormal sensor line, and 0 in the drives below that lack one.
        String[] merged = folder.list((d, n) -> n.matches("GPS_" + stamp(T0) + "_600_1_\\d+\\.txt"));
        assertEquals(Arrays.toString(folder.list()), 1, merged.length);
        List<GpsPoint> points = MapUtils.getRoutesByFlie(device, new File(folder, merged[0]));
        assertEquals("GPS_" + stamp(T0) + "_600_1_60.txt", merged[0]);
        // 30 fixes per segment; the standing fix and the 310 s fix are excluded, so the last point
        // is at 590 s.
        assertEquals(60, points.size());
        assertEquals(T0, points.get(0).time);
        assertEquals(T0 + 590000, points.get(59).time);
        // Point 5 is the 50 s fix that followed GPEVENT,1.
        assertEquals(1, points.get(5).eventPoints.size());

        List<String> track = new ArrayList<>();
        // Reads one column per query, ordered by create_time so that index 0 is the earlier drive.
        for (String c : new String[]{"create_time", "peak_speed", "total_mileage", "sensor_status", "top_elevation", "add_elevation", "total_elevation"}) {
            track.add(rows(TrackDao.CONTENT_URI, c, "create_time").get(0));
        }
        assertEquals(T0, (long) value(track, 0));
        // 19.44 knots × 1.852 = 36.0 km/h; the 80-knot fix outside the window does not raise the
        // peak.
        assertEquals(36.0, value(track, 1), 0.1);
        // 59 steps of STEP, about 100 m each, make about 5900 m.
        assertEquals(5900, value(track, 2), 20);
        assertEquals(1, (int) value(track, 3));
        assertEquals(102, value(track, 4), 0.01);
        // Each 100, 101, 102 cycle climbs 2 m; 10 cycles per segment over two segments gives 40.
        assertEquals(40, value(track, 5), 0.01);
        // The format is sum/count: 20 cycles of 303 m make 6060, plus the standing fix's 101 makes
        // 6161 over 61 fixes. The standing fix counts here although it is not among the merged
        // points.
        assertEquals("6161.0/61", track.get(6));
        List<String> types = rows(TrackPointDao.CONTENT_URI, "type", "time");
        // Expects event types 1, 7 and 8 stored and the event that came after the window (type 3)
        // dropped.
        assertTrue(types.toString(), types.containsAll(Arrays.asList("1", "7", "8")) && !types.contains("3"));

        // the live drive: current.gpx as the live track; the list of drives read back, newest first
        assertTrue(tracker.getLiveTrack().routes.size() <= 13);
        List<TrackRecord> list = new TrackDownloadManager(app, tracker).loadTrackList(device, tracker.getTrackDir());
        // Newest first: the live drive, one hour later, comes before the finished one.
        assertEquals(Arrays.asList(stamp(live) + "_0", stamp(T0) + "_600"), Arrays.asList(list.get(0).folderName, list.get(1).folderName));
        // the camera's drives read again: what is merged counts as downloaded
        tracker.reloadTracks();
        // Index 1 is the finished drive; its line count equals the 60 merged points.
        assertEquals(60, tracker.trackRecords.get(1).lineNum);
        assertTrue(tracker.trackRecords.get(0).isDownloaded() && tracker.trackRecords.get(1).isDownloaded());
    }

    @Test
    public void aSegmentTheCameraCannotGiveLeavesTheOthersMerged() throws Exception {
        // Three 300 s segments make a 900 s drive, covering 0 to 890 s.
        record(T0, 900, segment(T0, 300, 22.0), segment(T0 + 300000, 300, 22.0 + 30 * STEP), segment(T0 + 600000, 300, 22.0 + 60 * STEP));
        camera = CameraServer.start(0, data);
        // the camera lists the drive's three packages but can no longer read the middle one
        StringBuilder files = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            // Lists GPS_<stamp>_300.tar entries separated by commas.
            files.append(i == 0 ? "" : ",").append("{\"name\":\"GPS_").append(stamp(T0 + i * 300000L)).append("_300.tar\",\"type\":0}");
        }
        // Replaces the stub's track_query answer with a single folder holding the three packages.
        camera.on("track_query", body -> "{\"faultNo\":0,\"records\":[{\"folder\":\"" + stamp(T0) + "_900\",\"files\":[" + files + "]}]}");
        // Removes the middle package from the stub's data so that fetching it fails.
        Files.delete(data.resolve("GPS_" + stamp(T0 + 300000L) + "_300.tar"));

        CameraDevice device = connectCamera();
        waitFor(() -> rows(TrackDao.CONTENT_URI, "create_time", null).size() == 1);
        File folder = new File(SdkContext.getInstance().locationModule.tracker.getTrackDir() + stamp(T0) + "_900");
        String[] merged = folder.list((d, n) -> n.matches("GPS_" + stamp(T0) + "_900_0_\\d+\\.txt"));
        assertEquals(Arrays.toString(folder.list()), 1, merged.length);
        List<GpsPoint> points = MapUtils.getRoutesByFlie(device, new File(folder, merged[0]));
        assertEquals(T0, points.get(0).time);
        // The first and third segments are merged: the track runs from T0 to the third segment's
        // last fix at 890 s.
        assertEquals(T0 + 890000, points.get(points.size() - 1).time);
    }

    // ---- a GPS series fitted to a video ----

    @Test
    public void gpsSeriesIsTrimmedAndPaddedToTheVideo() {
        List<GpsPoint> series = new ArrayList<>();
        // Each fix's latitude of 22.0 + s × 0.001 records its second, which the assertions below
        // read back.
        for (int s : new int[]{-2, 2, 3, 4, 6, 7, 8, 15}) {
            series.add(new GpsPoint(rmc(T0 + s * 1000L, 22.0 + s * 0.001, 114.0, 10)));
        }
        // The window from T0+300 ms over 10000 ms keeps seconds 2, 3, 4, 6, 7 and 8, so six fixes;
        // seconds -2 and 15 fall outside it.
        List<GpsPoint> window = GprmcUtils.filterGpsByTime(series, T0 + 300, 10000);
        assertEquals(6, window.size());
        CropParam video = new CropParam();
        video.startTime = T0;
        video.duration = 10000;
        // One point per second over 10 s makes 10 entries. Seconds 0 and 1, before the first fix,
        // are placeholders with time 0. Missing second 5 lies between 22.004 and 22.006, giving
        // 22.005. Second 9 repeats second 8.
        List<GpsPoint> filled = GprmcUtils.fillGpsForRecord(window, video, 1);
        assertEquals(10, filled.size());
        assertEquals(0, filled.get(0).time);
        assertEquals(0, filled.get(1).time);
        assertEquals(T0 + 2000, filled.get(2).time);
        assertEquals(22.005, filled.get(5).latitude, 1e-4);
        assertEquals(T0 + 6000, filled.get(6).time);
        assertEquals(filled.get(8), filled.get(9));

        // nothing to fit: no data, data that ended before the video, a clip without a start
        assertTrue(GprmcUtils.filterGpsByTime(series, 0, 10000).isEmpty());
        // The only fix is at -2 s, before the video starts.
        assertTrue(GprmcUtils.fillGpsSeries(series.subList(0, 1), T0, 10000, 1).isEmpty());
        assertTrue(GprmcUtils.fillGpsSeries(new ArrayList<>(), T0, 10000, 1).isEmpty());
    }

    // ---- the parser's and merger's rules ----

    @Test
    public void aLongDriveIsThinnedAndADriveWithoutFixesIsNotStored() throws Exception {
        StringBuilder drive = new StringBuilder();
        // 10050 fixes one second apart, about 6 m each at 0.000054 degrees.
        for (int i = 0; i < 10050; i++) {
            drive.append(rmc(T0 + i * 1000L, 22.0 + i * 0.000054, 114.0, 12)).append('\n');
        }
        record(T0, 10050, drive.toString());
        // This drive has only text and a void (V) fix, so the single track row expected below
        // belongs to the long drive.
        record(T0 + 5 * 3600000L, 300, "camera restarted\n$GPRMC,080000.00,V,,,,,,,151226,,,N*00\n$GPSENDTIME\n");
        camera = CameraServer.start(0, data);
        new CameraTracks(camera).tarGz = true;

        connectCamera();
        waitFor(() -> rows(TrackDao.CONTENT_URI, "create_time", null).size() == 1);
        String[] thinned = new File(SdkContext.getInstance().locationModule.tracker.getTrackDir() + stamp(T0) + "_10050")
                .list((d, n) -> n.startsWith("GPS_" + stamp(T0) + "_10050_0_"));
        // Expects 5026 points, about half of the 10050 fixes.
        assertEquals(Arrays.asList("GPS_" + stamp(T0) + "_10050_0_5026.txt"), Arrays.asList(thinned));
        assertEquals(String.valueOf(T0), rows(TrackDao.CONTENT_URI, "create_time", null).get(0));
    }

    @Test
    public void newSegmentsAreAppendedToTheDrivesTrack() throws Exception {
        LocationTracker tracker = SdkContext.getInstance().locationModule.tracker;
        // A hand-built record named like a drive still running (_0).
        TrackRecord live = new TrackRecord(tracker.getTrackDir());
        live.folderName = stamp(T0) + "_0";
        live.startTime = T0;
        Path dir = Files.createDirectories(new File(live.getDirPath()).toPath());
        TrackDownloadManager merger = new TrackDownloadManager(app, tracker);
        CameraDevice device = new CameraDevice();
        List<TrackPointData> points = new ArrayList<>();
        // Each round writes one more 300 s segment, registers it as a finished type 1 file, and
        // merges. Both rounds report about 2902 m, the 29 steps within the new segment, so neither
        // the earlier segment nor the step between segments is counted again.
        for (int i = 0; i < 2; i++) {
            String name = "GPS_" + stamp(T0 + i * 300000L) + "_300.txt";
            Files.write(dir.resolve(name), segment(T0 + i * 300000L, 300, 22.0 + i * 30 * STEP).getBytes(StandardCharsets.US_ASCII));
            com.bririrex.app.sdk.bz.location.model.TrackFile f = new com.bririrex.app.sdk.bz.location.model.TrackFile();
            f.fileName = name;
            f.type = 1;
            f.done = true;
            live.gpsFiles.add(f);
            // Called after each file is added and before the merge.
            live.prepareFiles();
            assertEquals(2902, merger.filterNewDownloadFiles(device, live, new ArrayList<>()).totalMileage, 10);
        }
        // The name now carries the total 600 s and 60 points.
        assertEquals("GPS_" + stamp(T0) + "_600_0_60.txt", live.trackFileName);
        // Exactly one merged file remains; the first round's merged output is gone.
        assertEquals(Arrays.asList(live.trackFileName), Arrays.asList(dir.toFile().list((d, n) -> n.matches("GPS_\\d+_\\d+_\\d+_\\d+\\.txt"))));
        assertEquals(60, MapUtils.getRoutesByFlie(device, new File(live.getTrackFilePath()), points).size());
        // nothing new: no drive
        assertNull(merger.filterNewDownloadFiles(device, live, new ArrayList<>()));
    }

    @Test
    public void trackLinesAreReadAsFixesWithTheirEventsAndSensors() throws Exception {
        File file = File.createTempFile("track", ".txt");
        // The lines are: an event before the first fix; a valid fix with its GGA and an abnormal
        // sensor line; a void RMC; a GGA at 1 s with no valid RMC; a malformed event; and a fix at
        // 2 s, 0.0002 degrees further east at speed 0.
        Files.write(file.toPath(), String.join("\n",
                nmea("GPEVENT,4"), rmc(T0, 22.5, 114.25, 10), gga(T0, 22.5, 114.25, 35.5), nmea("GSENSOR,2.10,0.00,0.90,1"),
                "$GPRMC,080001.00,V,,,,,,,151226,,,N*00", gga(T0 + 1000, 22.6, 114.25, 99),
                nmea("GPEVENT,x"), rmc(T0 + 2000, 22.5, 114.2502, 0), "$GPSENDTIME", "").getBytes(StandardCharsets.US_ASCII));
        CameraDevice device = new CameraDevice();
        device.bssid = "02:00:00:00:00:14";
        List<TrackPointData> events = new ArrayList<>();
        List<GpsPoint> points = MapUtils.getRoutesByFlie(device, file, events);
        // Only the two valid RMC lines become points.
        assertEquals(2, points.size());
        GpsPoint p = points.get(0);
        assertEquals(22.5, p.latitude, 1e-5);
        assertEquals(114.25, p.longitude, 1e-5);
        // 10 knots × 1.852 = 18.52 km/h.
        assertEquals(18.52, p.getSpeed(), 0.01);
        assertEquals(35.5, p.elevation, 0.01);
        assertTrue(p.sensorData.abnormal);
        // The GGA at 1 s has no valid fix to attach to, so the 2 s point has neither elevation nor
        // sensor data.
        assertEquals(0, points.get(1).elevation, 0);
        assertNull(points.get(1).sensorData);
        // GPEVENT,x gives type 0 and takes the time of the fix that follows it, 2 s.
        assertEquals(Arrays.asList(4, 0), Arrays.asList(events.get(0).type, events.get(1).type));
        assertEquals(device.bssid, events.get(0).devBssid);
        assertEquals(T0 + 2000, events.get(1).time);
        // 0.0002 degrees of longitude at 22.5 N (as floats): about 20.5 m; valid at level 4 (20 m), not at 5
        assertEquals(20.5, MapUtils.getDistance(p, points.get(1)), 0.3);
        assertTrue(MapUtils.isPointValid(p, points.get(1), 4));
        assertFalse(MapUtils.isPointValid(p, points.get(1), 5));
        // The same pair in reverse order is not valid.
        assertFalse(MapUtils.isPointValid(points.get(1), p));
        // A missing file yields an empty list rather than an exception.
        assertTrue(MapUtils.getRoutesByFlie(device, new File(file + ".missing"), events).isEmpty());
        file.delete();
    }

    // ---- the phone's own location ----

    @Test
    public void thePhonesLocationComesWithItsAddress() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        LocationModule module = SdkContext.getInstance().locationModule;
        // Permission is granted, but the GPS provider is still disabled, so there is no location.
        assertNull(module.getLocationInfo(60));

        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(fix(22.54, 113.95));
        Address found = new Address(Locale.US);
        found.setCountryName("China");
        found.setAdminArea("Guangdong");
        found.setLocality("Shenzhen");
        found.setSubLocality("Nanshan");
        found.setThoroughfare("Keyuan Road");
        found.setSubThoroughfare("88");
        // The tracker's geocoder is read by reflection so its shadow returns the prepared address.
        shadowOf((Geocoder) ReflectionHelpers.getField(module.tracker, "geocoder")).setFromLocation(Arrays.asList(found));
        LocationInfo info = module.getLocationInfo(60);
        assertTrue(LocationModule.isLocationEnabled(app));
        assertEquals(22.54, info.lat, 1e-9);
        assertEquals("Shenzhen, Guangdong, China", info.formatAddressLevels(3, "/"));
        assertEquals("88 Keyuan Road, Nanshan, Shenzhen, Guangdong, China", info.getFullAddress());

        // kept for the cache time (at most 20 s); a language change reads it again
        shadowOf(manager).simulateLocation(fix(22.60, 114.00));
        // The cached fix is still returned although a new one arrived.
        assertEquals(22.54, module.getLocationInfo(60).lat, 1e-9);
        // Clears the cache, so the next call takes the newer fix.
        module.msgArrival(0x10001, null);
        LocationInfo moved = module.getLocationInfo(60);
        assertEquals(22.60, moved.lat, 1e-9);
        assertEquals("", moved.getFullAddress());
        module.stop();
        // After stop there is no location, even with max age 0.
        assertNull(module.getLocationInfo(0));
    }

    private static Location fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // Stamped with the current time.
        l.setTime(System.currentTimeMillis());
        return l;
    }

    // ---- the sport overlay ----

    /** A video player at the position the test sets. */
    static class PlayerAt extends BasePlayer {
        /**
         * Written by the test thread and read on other threads, so volatile keeps the writes
         * visible.
         */
        volatile long position;

        PlayerAt(Context context) {
            super(null, context);
            // Forced to playing, with no media set.
            playerState = PlayerState.PLAYER_PLAYING;
        }

        @Override public int setMediaPath(String path, int type) { return 0; }
        @Override public void initPlayer() { }
        @Override public void seekTo(long position) { this.position = position; }
        @Override public void play() { }
        @Override public void pause() { }
        @Override public void stop() { }
        @Override public void destroy() { }
        @Override public boolean isPlaying() { return true; }
        @Override public boolean isPaused() { return false; }
        /**
         * Matches the 10 s videos the tests load.
         */
        @Override public long getDuration() { return 10000; }
        @Override public long getCurrentPosition() { return position; }
    }

    private static Boolean[] load(SportHandlerMgr mgr, String video) throws Exception {
        return load(mgr, video, 10000);
    }

    private static Boolean[] load(SportHandlerMgr mgr, String video, long duration) throws Exception {
        // A one-element array because the lambda cannot assign a local; null until the callback
        // reports.
        Boolean[] loaded = {null};
        mgr.initData(video, null, duration, result -> loaded[0] = (Boolean) result);
        waitFor(() -> loaded[0] != null);
        return loaded;
    }

    /** The watermark pictures made for the loaded data, and what the join reports. */
    private static Boolean join(SportHandlerMgr mgr) throws Exception {
        Boolean[] joined = {null};
        // Each poll advances the main looper by 100 ms so work posted there can run and report.
        mgr.joinWaterBitmap(result -> joined[0] = (Boolean) result);
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return joined[0] != null;
        });
        return joined[0];
    }

    /** What the view draws once the main looper's clock went on (the overlay follows the player every 50 ms). */
    private static List<String> drawnTexts(View view) {
        // 100 ms of looper time covers two 50 ms overlay updates; the view then draws onto a plain
        // Canvas, whose shadow records every text drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Canvas canvas = new Canvas();
        view.draw(canvas);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
            texts.add(shadowOf(canvas).getDrawnTextEvent(i).text);
        }
        return texts;
    }

    @Test
    public void theSportOverlayFollowsThePlayingVideo() throws Exception {
        File dir = new File(PathConfig.DOWNLOAD_COMPLETE_PATH);
        dir.mkdirs();
        StringBuilder nmea = new StringBuilder();
        // Seconds -5 to 19, with speed s knots, so a displayed speed identifies its second.
        for (int s = -5; s < 20; s++) {
            nmea.append(rmc(T0 + s * 1000L, 22.0 + s * 0.0001, 114.0, s)).append('\n');
        }
        Files.write(new File(dir, "normal_" + stamp(T0)).toPath(), nmea.toString().getBytes(StandardCharsets.US_ASCII));
        // SR data named by stamp without the normal_ prefix: samples 36.0, 36.5, 37.0 and 40.2,
        // 0.1 s apart.
        Files.write(new File(dir, stamp(T0 + 60000)).toPath(), "36.0,1\n36.5,1\n37.0,1\n40.2,1\n".getBytes(StandardCharsets.US_ASCII));
        Files.write(new File(dir, stamp(T0 + 120000)).toPath(), new byte[0]);

        PlayerAt player = new PlayerAt(app);
        SportHandlerView view = new SportHandlerView(app);
        // Laid out so draw has a size and produces text.
        view.layout(0, 0, 640, 360);
        SportHandlerMgr mgr = new SportHandlerMgr(view, null, player);
        assertTrue(load(mgr, dir + "/" + stamp(T0) + ".MP4")[0]);
        assertEquals(View.VISIBLE, view.getVisibility());
        // At 3500 ms the second-3 fix shows 3 knots = 5.56 km/h, "6 km/h".
        player.position = 3500;
        waitFor(() -> drawnTexts(view).contains("6 km/h"));
        // a seek back (PlayerController on its seek bar's release) starts the overlay over there
        player.position = 1000;
        // After the seek the overlay restarts at 1000 ms: 1 knot = 1.852 km/h, "2 km/h".
        mgr.resetProgress();
        waitFor(() -> drawnTexts(view).contains("2 km/h"));

        // SR data, ten samples a second
        SportHandlerMgr sr = new SportHandlerMgr(view, null, player);
        assertTrue(load(sr, dir + "/" + stamp(T0 + 60000) + ".MP4")[0]);
        // At 300 ms the fourth sample, 40.2, shows as "40 km/h".
        player.position = 300;
        waitFor(() -> drawnTexts(view).contains("40 km/h"));
        // an empty data file: no overlay
        assertFalse(load(new SportHandlerMgr(view, null, player), dir + "/" + stamp(T0 + 120000) + ".MP4")[0]);
        // a video with neither data nor a pack to fetch: told once
        List<Object> results = new CopyOnWriteArrayList<>();
        // No data file exists for this stamp.
        new SportHandlerMgr(view, null, player).startAnalysis(dir + "/" + stamp(T0 + 180000) + ".MP4", null, 10000, results::add);
        // One second of looper time with real sleeps gives a repeated callback the chance to show
        // up.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertEquals(Arrays.asList((Object) false), results);
    }

    @Test
    public void watermarkPicturesAreRenderedAndACutClipKeepsItsGpx() throws Exception {
        File dir = new File(PathConfig.DOWNLOAD_COMPLETE_PATH);
        dir.mkdirs();
        StringBuilder nmea = new StringBuilder();
        for (int s = 0; s < 10; s++) {
            // Ten fixes at 10 to 19 knots.
            nmea.append(rmc(T0 + s * 1000L, 22.0 + s * 0.0001, 114.0, 10 + s)).append('\n');
        }
        Files.write(new File(dir, "normal_" + stamp(T0)).toPath(), nmea.toString().getBytes(StandardCharsets.US_ASCII));
        String video = dir + "/" + stamp(T0) + ".MP4";
        // Registers a 2560 × 1440 video for the metadata retriever's shadow.
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "2560");
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1440");
        PlayerAt player = new PlayerAt(app);
        SportHandlerView water = new SportHandlerView(app);
        water.layout(0, 0, 640, 360);
        // The second view is the watermark view the pictures are made for.
        SportHandlerMgr mgr = new SportHandlerMgr(new SportHandlerView(app), water, player);
        load(mgr, video);

        assertTrue(join(mgr));
        Map<Integer, Bitmap> pictures = ReflectionHelpers.getField(mgr, "waterBitmaps");
        Bitmap first = pictures.get(0);
        // A 2560 × 1440 video gives 1920 × 1080 pictures.
        assertEquals(Arrays.asList(1920, 1080), Arrays.asList(first.getWidth(), first.getHeight()));
        assertTrue(pictures.containsKey(4000));

        // the points read while a clip is cut go to its GPX, which plays back as the clip's data
        List<GpsPoint> points = MapUtils.getRoutesByFlie(null, new File(dir, "normal_" + stamp(T0)));
        // Fixes 2 to 6; the first latitude is 22.0002.
        for (GpsPoint p : points.subList(2, 7)) {
            mgr.updateNormalData(p, true);
        }
        // The GPX is written to SPORT_SAVE_PATH as normal_<clip's stamp>.
        mgr.finishSaveGpx("/clips/" + stamp(T0 + 2000) + ".MP4");
        // a second clip cut afterwards keeps its own
        for (GpsPoint p : points.subList(5, 8)) {
            mgr.updateNormalData(p, true);
        }
        mgr.finishSaveGpx("/clips/" + stamp(T0 + 5000) + ".MP4");
        mgr.release();
        String gpx = new String(Files.readAllBytes(new File(PathConfig.SPORT_SAVE_PATH, "normal_" + stamp(T0 + 2000)).toPath()));
        assertTrue(gpx, gpx.startsWith("<?xml") && gpx.contains("<trkpt lat=\"22.000200\" lon=\"114.000000\">") && gpx.endsWith("</gpx>\n"));
        gpx = new String(Files.readAllBytes(new File(PathConfig.SPORT_SAVE_PATH, "normal_" + stamp(T0 + 5000)).toPath()));
        assertTrue(gpx, gpx.startsWith("<?xml") && gpx.contains("<trkpt lat=\"22.000500\" lon=\"114.000000\">")
                && !gpx.contains("22.000200") && gpx.endsWith("</gpx>\n"));
        SportHandlerView clipView = new SportHandlerView(app);
        clipView.layout(0, 0, 640, 360);
        SportHandlerMgr clip = new SportHandlerMgr(clipView, null, player);
        assertTrue(load(clip, "/sdcard/" + stamp(T0 + 2000) + ".MP4")[0]);
        // 4200 ms into the clip that starts 2 s in is second 6: 16 knots × 1.852 = 29.6 km/h,
        // shown as "30 km/h".
        player.position = 4200;
        waitFor(() -> drawnTexts(clipView).contains("30 km/h"));

        // a three-second video gives fewer than five pictures, and the join still ends
        SportHandlerView shortWater = new SportHandlerView(app);
        shortWater.layout(0, 0, 640, 360);
        SportHandlerMgr shortVideo = new SportHandlerMgr(new SportHandlerView(app), shortWater, player);
        // A 3000 ms duration instead of 10000 ms.
        assertTrue(load(shortVideo, video, 3000)[0]);
        assertTrue(join(shortVideo));
        shortVideo.release();

        // the normal data unpacked for a video is kept with it when it is saved
        String name = stamp(T0 + 240000);
        Files.write(new File(dir, "normal_" + name).toPath(), nmea.toString().getBytes(StandardCharsets.US_ASCII));
        // The saved copy in SPORT_SAVE_PATH matches the unpacked data byte for byte.
        mgr.renameSportFile(dir + "/" + name + ".MP4", name);
        assertEquals(nmea.toString(), new String(Files.readAllBytes(new File(PathConfig.SPORT_SAVE_PATH, "normal_" + name).toPath())));
    }
}
