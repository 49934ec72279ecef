/*
 * Finds, reads and writes the sport data of each video. It looks up a video's data file in the
 * cache and the unpacked folder, turns the file's lines into speed samples or GPS points, cuts
 * points to a recording's time span, and writes points back as RMC lines or as GPX. getSportPath
 * is the shared lookup behind getSportMode and checkSportData, and readPoints is the shared reader
 * behind the NMEA, crop, cache and rate methods. GPX writing spans several calls: writeGpxPoint
 * once per point, then writeGpxEnd once, all sharing the gpxStarted set, so the same writer object
 * must be passed through to the end.
 */
package com.bririrex.app.ui.handlerview.ddsport;

import com.bririrex.app.sdk.bz.filemgr.model.CropParam;
import com.bririrex.app.sdk.bz.gps.util.GprmcUtils;
import com.bririrex.app.sdk.bz.location.model.GpsPoint;
import com.bririrex.app.sdk.jni.model.output.SR_S_FEATURE_INFO;
import com.bririrex.app.sdk.net.callback.DownloadCallback;
import com.bririrex.app.sdk.net.download.HttpDownloader;
import com.bririrex.app.sdk.net.error.DownloadError;
import com.bririrex.app.sdk.network.wifi.PathConfig;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.IoUtils;
import com.bririrex.app.sdk.utils.VCallBack;
import com.bririrex.app.sdk.utils.VLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.WeakHashMap;

/**
 * The sport data files of the videos. A video's data is named after it: "normal_" + its name for
 * normal GPS data (the camera's NMEA lines), its bare name for SR data. The camera's packs are
 * unpacked into PathConfig.DOWNLOAD_COMPLETE_PATH; data already cut to a saved video lies in
 * PathConfig.SPORT_SAVE_PATH (the cache). Saved tracks are GPX with each point's RMC line kept in a
 * comment, so they read back like the camera's files.
 */
public class SportDataUtils {
    private static final String NORMAL_PREFIX = "normal_";
    /**
     * Writers whose GPX header is already written. Weak keys mean that a writer dropped without
     * writeGpxEnd does not stay in the set for good.
     */
    private static final Set<Writer> gpxStarted = Collections.newSetFromMap(new WeakHashMap<Writer, Boolean>());

    /** The video's sport data file: the cache first, then the unpacked data; null when there is none. */
    public static String getSportPath(String videoPath) {
        String base = FileUtils.getUrlFileName(videoPath);
        // Order decides the result: the cache is tried before the unpacked folder, and in each
        // folder the normal_ name before the bare one. For example, if the cache holds only the SR
        // file and the unpacked folder holds normal_ data, the cached SR file is returned.
        for (String dir : new String[]{PathConfig.SPORT_SAVE_PATH, PathConfig.DOWNLOAD_COMPLETE_PATH}) {
            for (String name : new String[]{NORMAL_PREFIX + base, base}) {
                // Folder and name are joined with no separator, so both path constants must end
                // with one.
                if (new File(dir + name).isFile()) {
                    return dir + name;
                }
            }
        }
        return null;
    }

    /**
     * Which data the video has: 0 normal, 8 normal from the cache, 1 SR, 7 SR from the cache, -1
     * none (also for SR data when normalMode asks for normal data only).
     */
    public static int getSportMode(String videoPath, boolean normalMode) {
        String path = getSportPath(videoPath);
        if (path == null) {
            return -1;
        }
        // A prefix test is enough because getSportPath builds the returned path from this very
        // constant.
        boolean cached = path.startsWith(PathConfig.SPORT_SAVE_PATH);
        if (FileUtils.getFileName(path).startsWith(NORMAL_PREFIX)) {
            return cached ? 8 : 0;
        }
        // Example: an SR file found in the unpacked folder gives 1, or -1 when normalMode is true;
        // the same file in the cache gives 7.
        return normalMode ? -1 : cached ? 7 : 1;
    }

    /** The video's data mode, >= 0 when its data is unpacked on the phone. */
    public static int checkSportData(String videoPath) {
        // false lets SR data count, so any file that is found gives a value of 0 or more, and only
        // a missing file gives -1.
        return getSportMode(videoPath, false);
    }

    /** The name of a video's data file: type 0 normal data, otherwise SR data. */
    public static String buildSportFileName(int type, String videoPath) {
        String base = FileUtils.getUrlFileName(videoPath);
        // Must match getSportPath's lookup: type 0 builds the normal_ name, and any other type
        // builds the bare name.
        return type == 0 ? NORMAL_PREFIX + base : base;
    }

    /**
     * Reads SR data: the SR analyser's features of the video kept as text, one sample per line
     * (rate per second) with its speed in km/h first. Null when the file has no sample.
     */
    public static SR_S_FEATURE_INFO parseSrData(String videoPath, String sportPath, boolean fromCache, int rate) {
        List<Float> speeds = new ArrayList<>();
        // A null or missing path is not an error: speeds stays empty and the method returns null
        // below.
        if (sportPath != null && new File(sportPath).isFile()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(sportPath))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Only the first comma field is used; for example " 42.5,1,0" gives 42.5. An
                    // empty line makes parseFloat throw, and one bad line makes the whole read
                    // return null, not the samples read so far.
                    speeds.add(Float.parseFloat(line.split(",")[0].trim()));
                }
            } catch (IOException | NumberFormatException e) {
                VLog.e("SportDataUtils", "SR data of " + videoPath + " unreadable: " + e);
                return null;
            }
        }
        if (speeds.isEmpty()) {
            return null;
        }
        SR_S_FEATURE_INFO info = new SR_S_FEATURE_INFO();
        // length and speed are filled together, so speed.length equals length; SportHandlerView
        // relies on this when it reads speed up to length - 1.
        info.length = speeds.size();
        info.speed = new float[info.length];
        for (int i = 0; i < info.length; i++) {
            info.speed[i] = speeds.get(i);
        }
        return info;
    }

    /** The points of the NMEA file within the recording: from createTime (ms) for duration ms. */
    public static List<GpsPoint> readNmeaData(String path, long createTime, long duration) {
        List<GpsPoint> points = readPoints(path);
        // A createTime of 0 or less skips the filter and returns every point. Otherwise the points
        // go to GprmcUtils.filterGpsByTime along with the duration.
        return createTime > 0 ? GprmcUtils.filterGpsByTime(points, createTime, duration) : points;
    }

    /** The points of a normal data file within the clip cut from its video. */
    public static List<GpsPoint> cropNormalData(String path, CropParam cropParam) {
        // cropParam.startTime takes createTime's place, so a start of 0 returns the file's points
        // uncut.
        return readNmeaData(path, cropParam.startTime, cropParam.duration);
    }

    /** The cached points of a saved video, already cut and filled to it. */
    public static List<GpsPoint> loadCachedNormalData(String videoPath) {
        // Reads the cache path directly, without getSportPath's fallback, so a missing cached file
        // gives an empty list.
        return readPoints(PathConfig.SPORT_SAVE_PATH + buildSportFileName(0, videoPath));
    }

    /** Points per second of a data file: the most RMC lines that fall in one second, at least 1. */
    public static int readSampleRate(String path) {
        Map<Long, Integer> perSecond = new HashMap<>();
        int rate = 1;
        for (GpsPoint p : readPoints(path)) {
            // Points are grouped by whole second. Example: times 1000, 1500, 1900 and 2100 ms
            // count 3 for second 1 and 1 for second 2, so the rate is 3. Starting rate at 1 keeps
            // an empty file at 1.
            Integer n = perSecond.get(p.time / 1000);
            n = n == null ? 1 : n + 1;
            perSecond.put(p.time / 1000, n);
            rate = Math.max(rate, n);
        }
        return rate;
    }

    /** Writes the points' RMC lines to path; their times give the rate back (readSampleRate). */
    public static void saveNormalData(String path, List<GpsPoint> points, int rate) {
        new File(path).getParentFile().mkdirs();
        FileWriter writer = null;
        try {
            // FileWriter truncates any existing file, so a save replaces the earlier data and does
            // not append to it.
            writer = new FileWriter(path);
            for (GpsPoint p : points) {
                // Points without an RMC line are not written, so they are missing when the file is
                // read back.
                if (p.getRmcLine() != null) {
                    writer.write(p.getRmcLine() + "\n");
                }
            }
        } catch (IOException e) {
            // Errors are only logged: the caller is not told, and a partly written file may
            // remain.
            VLog.e("SportDataUtils", e);
        } finally {
            IoUtils.closeSilently(writer);
        }
    }

    /** One GPX track point; the first one of a writer also writes the GPX header. */
    public static void writeGpxPoint(FileWriter writer, GpsPoint point) throws IOException {
        // add returns true only the first time a writer is seen, and that is what writes the
        // header.
        if (gpxStarted.add(writer)) {
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator=\"camera\">\n<trk><trkseg>\n");
        }
        // Built on every call. The UTC zone is needed because the pattern writes a literal Z, so
        // local time would be labelled as UTC otherwise.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Locale.US keeps a dot as the decimal separator in the attributes; %f prints six
        // decimals.
        writer.write(String.format(Locale.US, "<trkpt lat=\"%f\" lon=\"%f\"><ele>%.1f</ele><time>%s</time></trkpt>\n",
                point.latitude, point.longitude, point.elevation, iso.format(point.time)));
        // The RMC line is kept inside an XML comment so readPoints can rebuild the point later: it
        // searches for "RMC," and strips the " -->".
        if (point.getRmcLine() != null) {
            writer.write("<!-- " + point.getRmcLine() + " -->\n");
        }
    }

    /** Ends the GPX track; the rate is given by the points' times. */
    public static void writeGpxEnd(FileWriter writer, int rate) throws IOException {
        writer.write("</trkseg></trk>\n</gpx>\n");
        writer.flush();
        // Removing the writer means its next point starts a new header. The writer is flushed but
        // not closed, so closing it stays with the caller.
        gpxStarted.remove(writer);
    }

    /** Fetches the camera's sport pack over HTTP into dest on a worker thread; callBack gets true when it arrived. */
    public static void downloadSportFile(final String url, final File dest, final VCallBack callBack) {
        new Thread("sport_download") {
            @Override
            public void run() {
                // A one-element array, because the anonymous callback can change a captured final
                // variable only through it.
                final boolean[] ok = {false};
                // A null or non-http URL skips the download, and false is reported.
                if (url != null && url.startsWith("http")) {
                    new HttpDownloader().download(url, dest, new DownloadCallback() {
                        @Override
                        public void onFinish(String path) {
                            ok[0] = true;
                        }

                        @Override
                        public void onError(DownloadError error) {
                            VLog.e("SportDataUtils", "download " + url, error);
                        }
                    }, 10000);
                }
                // ok is read right after download returns, so it is true only if onFinish ran by
                // then. callBack always runs, on this worker thread, not on the UI thread.
                callBack.callBack(ok[0]);
            }
        }.start();
    }

    /** The RMC lines of a file (the camera's NMEA or a saved GPX) as points. */
    private static List<GpsPoint> readPoints(String path) {
        List<GpsPoint> points = new ArrayList<>();
        if (path == null || !new File(path).isFile()) {
            return points;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int rmc = line.indexOf("RMC,");
                // Finds the sentence by looking for "RMC," and then going back to the '$' before
                // it. This works for a bare camera line and for one wrapped in a GPX comment, such
                // as "<!-- $GPRMC,... -->". Lines with no '$' before "RMC," are skipped.
                int start = rmc < 0 ? -1 : line.lastIndexOf('$', rmc);
                if (start >= 0) {
                    GpsPoint p = new GpsPoint(line.substring(start).replace(" -->", "").trim());
                    // Points whose time is 0 are dropped, so lines that did not give a time never
                    // enter the list.
                    if (p.time != 0) {
                        points.add(p);
                    }
                }
            }
        } catch (IOException e) {
            // On a read error, the points read so far are still returned.
            VLog.e("SportDataUtils", e);
        }
        return points;
    }
}
