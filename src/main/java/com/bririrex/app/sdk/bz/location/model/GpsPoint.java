/*
 * Parses one NMEA RMC sentence into time, position, speed and status, and a GGA sentence into
 * elevation, keeping both raw lines. The RMC constructor never throws on bad input: anything
 * unreadable leaves status 'V'. setGgaLine can be called afterwards, and extra values and event
 * points are set from outside.
 */
package com.bririrex.app.sdk.bz.location.model;

import com.bririrex.app.sdk.bz.paiyouq.model.TrackPointData;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * One GPS fix, read from the camera's NMEA lines: RMC gives time, position and speed, GGA the
 * elevation. The lines are kept so a track can be written back as it was read.
 */
public class GpsPoint {
    /** The camera's extra lines with this fix and whether they report something abnormal. */
    public static class SensorData {
        public String rawLine;
        public boolean abnormal;
    }

    /** UTC, ms. */
    public long time;
    /** Degrees, south and west negative. */
    public float latitude, longitude;
    /** Speed over ground in knots. */
    public float rawSpeed;
    /** Metres above sea level. */
    public double elevation;
    /** 'A' a valid fix, 'V' none. */
    public char status = 'V';
    public List<TrackPointData> eventPoints;
    public SensorData sensorData;
    private String rmcLine, ggaLine;
    private double[] extraInfo;

    public GpsPoint() {
    }

    /** Reads an RMC sentence ($GPRMC or $GNRMC); any other line leaves the point without a fix. */
    public GpsPoint(String rmcLine) {
        this.rmcLine = rmcLine;
        // The checksum after '*' is dropped without being checked, and limit -1 keeps empty
        // fields, even trailing ones, so field numbers stay fixed.
        String[] f = rmcLine == null ? new String[0] : rmcLine.split("\\*")[0].split(",", -1);
        // Needs at least ten fields, a talker ending in RMC, a time of at least six characters
        // (hhmmss) and a date of at least six (ddmmyy); otherwise time stays 0 and status 'V'.
        if (f.length < 10 || !f[0].endsWith("RMC") || f[1].length() < 6 || f[9].length() < 6) {
            return;
        }
        // Any RuntimeException from a short or non-numeric field marks the point as without a fix,
        // but values parsed before it, such as time, stay set.
        try {
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            c.clear();
            // Date and time are read two digits at a time, the year as 2000 plus yy and the month
            // 0-based for Calendar; clear() first drops the current time's milliseconds.
            c.set(2000 + num(f[9], 4), num(f[9], 2) - 1, num(f[9], 0), num(f[1], 0), num(f[1], 2), num(f[1], 4));
            // Fractional seconds past the sixth character are added as ms: "123519.25" adds
            // round(0.25 * 1000) = 250.
            time = c.getTimeInMillis() + (f[1].length() > 7 ? Math.round(Double.parseDouble(f[1].substring(6)) * 1000) : 0);
            status = f[2].isEmpty() ? 'V' : f[2].charAt(0);
            // Latitude has 2 degree digits and longitude 3: "4807.038" is 48 + 7.038 / 60 =
            // 48.1173 degrees, negated for S.
            latitude = (float) degrees(f[3], 2, "S".equals(f[4]));
            longitude = (float) degrees(f[5], 3, "W".equals(f[6]));
            // An empty speed field gives 0 rather than a failed fix.
            rawSpeed = f[7].isEmpty() ? 0 : Float.parseFloat(f[7]);
        } catch (RuntimeException e) {
            // empty or malformed fields: no fix
            status = 'V';
        }
    }

    private static int num(String s, int at) {
        // Two digits starting at at; a string too short throws, which the constructor catches.
        return Integer.parseInt(s.substring(at, at + 2));
    }

    /** "ddmm.mmmm" (dddmm.mmmm for longitude) as degrees. */
    private static double degrees(String s, int degreeDigits, boolean negative) {
        // The minutes after the degree digits are divided by 60; an empty or short field throws,
        // which the constructor turns into no fix.
        double d = Integer.parseInt(s.substring(0, degreeDigits)) + Double.parseDouble(s.substring(degreeDigits)) / 60;
        return negative ? -d : d;
    }

    public String getRmcLine() {
        return rmcLine;
    }

    public String getGgaLine() {
        return ggaLine;
    }

    /** Keeps the fix's GGA sentence and takes the elevation from it. */
    public void setGgaLine(String line) {
        ggaLine = line;
        // line must not be null; field 9 is the GGA altitude, and an empty or non-numeric one
        // leaves elevation as it was.
        String[] f = line.split("\\*")[0].split(",", -1);
        if (f.length > 9 && !f[9].isEmpty()) {
            try {
                elevation = Double.parseDouble(f[9]);
            } catch (NumberFormatException ignored) {
            }
        }
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** km/h. */
    public float getSpeed() {
        return convertSpeed(rawSpeed);
    }

    /** Knots to km/h. */
    public static float convertSpeed(float knots) {
        // 10 knots gives 18.52 km/h.
        return knots * 1.852f;
    }

    /** Values the camera logs with the fix beyond NMEA, such as its sensor readings. */
    public double[] getExtraInfo() {
        // Returns the array itself, not a copy; GpsPointCodec.copyOf gives a separate one.
        return extraInfo;
    }

    public void setExtraInfo(double[] extraInfo) {
        this.extraInfo = extraInfo;
    }

    /** "latitude<separator>longitude". */
    public String formatPosition(String separator) {
        // Uses Java's float-to-text rules, so values near zero print in exponent form, such as
        // 1.0E-4.
        return latitude + separator + longitude;
    }

    @Override
    public String toString() {
        return "GpsPoint{time=" + time + ", " + formatPosition(",") + ", status=" + status + "}";
    }
}
