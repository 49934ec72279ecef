/*
 * Reads tracks from NMEA text files and from RMC sentences embedded in video files, and measures
 * distances between fixes. It also formats and parses camera times and draws a View into a Bitmap.
 * getRoutesByFlie keeps the last valid fix so that the GGA and sensor lines after it attach to it,
 * and it buffers event lines until the next valid fix; eventsAt turns those lines into
 * TrackPointData.
 */
package com.bririrex.app.sdk.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.location.model.GpsPoint;
import com.bririrex.app.sdk.bz.media.VideoErrorListener;
import com.bririrex.app.sdk.bz.paiyouq.model.TrackPointData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Tracks from the camera's NMEA files. The camera's clock runs on the phone's local time.
 */
public class MapUtils {
    /** Points closer than this (m, per thinning level) to the last kept one add nothing to a track. */
    private static final double MIN_STEP = 5;

    public static List<GpsPoint> getRoutesByFlie(CameraDevice device, File file) {
        return getRoutesByFlie(device, file, null);
    }

    /**
     * The fixes of the camera's track file, in order: each RMC line with a valid fix, with the GGA
     * line after it. The camera logs an event on the line before its fix ("$GPEVENT,<type>"), a
     * sensor reading on the line after it ("$GSENSOR,<x>,<y>,<z>,<status>", status 0 normal), and
     * ends a file with "$GPSENDTIME". Events go to their fix's eventPoints and to events when given.
     * A missing file has no points.
     */
    public static List<GpsPoint> getRoutesByFlie(CameraDevice device, File file, List<TrackPointData> events) {
        List<GpsPoint> points = new ArrayList<>();
        List<String> pending = new ArrayList<>();
        GpsPoint last = null;
        // try-with-resources closes the reader; a missing or unreadable file is only logged, and
        // the points read so far are returned.
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("$GPRMC") || line.startsWith("$GNRMC")) {
                    GpsPoint p = new GpsPoint(line);
                    // An RMC line without status 'A' clears last, so GGA and sensor lines up to
                    // the next valid fix are ignored rather than attached to an older fix.
                    last = p.status == 'A' ? p : null;
                    if (last != null) {
                        points.add(last);
                        // Event lines gathered since the last valid fix go to this fix. pending is
                        // cleared only here, so events before an invalid fix wait for the next
                        // valid one.
                        last.eventPoints = pending.isEmpty() ? null : eventsAt(device, last, pending);
                        if (events != null && last.eventPoints != null) {
                            events.addAll(last.eventPoints);
                        }
                        pending.clear();
                    }
                } else if (last != null && (line.startsWith("$GPGGA") || line.startsWith("$GNGGA"))) {
                    last.setGgaLine(line);
                } else if (line.startsWith("$GPEVENT,")) {
                    // Events are buffered even while last is null.
                    pending.add(line);
                } else if (last != null && line.startsWith("$GSENSOR,")) {
                    last.sensorData = new GpsPoint.SensorData();
                    last.sensorData.rawLine = line;
                    // The checksum after '*' is cut off first, so "$GSENSOR,1,2,3,0*XX" ends in
                    // ",0" and is normal; any other last field marks the reading abnormal.
                    last.sensorData.abnormal = !line.split("\\*")[0].endsWith(",0");
                }
            }
        } catch (IOException e) {
            VLog.v("MapUtils", "no track in " + file + ": " + e);
        }
        return points;
    }

    private static List<TrackPointData> eventsAt(CameraDevice device, GpsPoint p, List<String> lines) {
        List<TrackPointData> list = new ArrayList<>();
        for (String line : lines) {
            TrackPointData d = new TrackPointData();
            d.originalFlag = line;
            try {
                // The type is the first field after the tag, before any checksum: "$GPEVENT,2*XX"
                // gives 2. A missing or non-numeric type leaves the default value and is logged.
                d.type = Integer.parseInt(line.split("\\*")[0].split(",")[1].trim());
            } catch (RuntimeException e) {
                VLog.v("MapUtils", "event without a type: " + line);
            }
            // Each event takes the time, position and speed of the fix it came before.
            d.time = p.time;
            d.devBssid = device == null ? null : device.bssid;
            d.latitude = p.getLatitude();
            d.longitude = p.getLongitude();
            d.speed = p.getSpeed();
            list.add(d);
        }
        return list;
    }

    public static boolean isPointValid(GpsPoint last, GpsPoint p) {
        return isPointValid(last, p, 1);
    }

    /** A later valid fix at least level * 5 m from the last kept one. */
    public static boolean isPointValid(GpsPoint last, GpsPoint p, int level) {
        // All three conditions must hold: the fix is valid, strictly later and far enough away. At
        // level 2 it must be at least 10 m from the last one.
        return p.status == 'A' && p.time > last.time && getDistance(last, p) >= MIN_STEP * level;
    }

    /** Great-circle distance in metres. */
    public static double getDistance(GpsPoint a, GpsPoint b) {
        double lat1 = Math.toRadians(a.latitude), lat2 = Math.toRadians(b.latitude);
        double dLat = lat2 - lat1, dLng = Math.toRadians(b.longitude - a.longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // Haversine formula with an Earth radius of 6371000 m; min(1, ...) keeps asin defined when
        // rounding pushes the value just over 1.
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** "yyyy-MM-dd HH:mm:ss" when readable, else the camera's "yyyyMMddHHmmss". */
    public static String formatCameraTimeStr(long timeMs, boolean readable) {
        // A new SimpleDateFormat on each call means no formatter is shared between threads; the
        // default time zone applies, which matches a camera clock set to local time.
        return new SimpleDateFormat(readable ? "yyyy-MM-dd HH:mm:ss" : "yyyyMMddHHmmss", Locale.US).format(timeMs);
    }

    /** Reads "yyyyMMddHHmmss" (compact) or "yyyy-MM-dd HH:mm:ss" as ms; 0 when it does not parse. */
    public static long parseCameraTimeStr(String time, boolean compact) {
        try {
            return new SimpleDateFormat(compact ? "yyyyMMddHHmmss" : "yyyy-MM-dd HH:mm:ss", Locale.US).parse(time).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * The first and last positions ("latitude,longitude") of the NMEA RMC lines the camera wrote
     * into the video file; null when it has none.
     */
    public static String[] readGpsByVideoFile(String videoPath) {
        GpsPoint first = null, last = null;
        try (InputStream in = new FileInputStream(videoPath)) {
            byte[] buf = new byte[64 * 1024];
            String carry = "";
            int n;
            // ISO-8859-1 maps every byte to one char, so binary video data can be searched as text
            // without decoding errors.
            while ((n = in.read(buf)) > 0) {
                String text = carry + new String(buf, 0, n, StandardCharsets.ISO_8859_1);
                int at = 0;
                int found;
                // found >= 3 leaves room for the three characters before "RMC,", such as "$GP".
                // The sentence is taken from there up to '*', without its checksum.
                while ((found = text.indexOf("RMC,", at)) >= 3) {
                    int end = text.indexOf('*', found);
                    if (end < 0) {
                        // A sentence cut off at the end of the chunk is left for the next chunk
                        // through carry.
                        break;
                    }
                    GpsPoint p = new GpsPoint(text.substring(found - 3, end));
                    if (p.status == 'A') {
                        first = first == null ? p : first;
                        last = p;
                    }
                    at = end;
                }
                // Up to 100 trailing chars are carried into the next chunk so that a sentence
                // split between reads can still be found; starting no earlier than at keeps parsed
                // sentences from being read twice.
                carry = text.substring(Math.max(at, text.length() - 100));
            }
        } catch (IOException e) {
            VLog.e("MapUtils", "read gps of " + videoPath, e);
        }
        // first and last are set together, so one null check covers both.
        return first == null ? null : new String[]{first.formatPosition(","), last.formatPosition(",")};
    }

    /**
     * The view drawn into a width x height picture (scaled to fit); null, and the listener told,
     * when the view has no size or the picture cannot be made.
     */
    public static Bitmap makeBitmapFromView(View view, int width, int height, VideoErrorListener listener) {
        if (view.getWidth() > 0 && view.getHeight() > 0 && width > 0 && height > 0) {
            try {
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                // x and y are scaled separately, so a 200x100 view drawn into 400x400 is scaled by
                // 2 and 4 and is stretched.
                canvas.scale((float) width / view.getWidth(), (float) height / view.getHeight());
                view.draw(canvas);
                return bitmap;
            } catch (OutOfMemoryError e) {
                VLog.e("MapUtils", "no memory for a " + width + "x" + height + " picture");
            }
        }
        if (listener != null) {
            listener.onSourceError(null);
        }
        return null;
    }
}
