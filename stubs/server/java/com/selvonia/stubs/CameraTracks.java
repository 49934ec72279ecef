/*
 * Stand-in part of the camera (CameraServer): its GPS tracks. The camera records each drive into
 * data/track/<yyyyMMddHHmmss>_<seconds>/ as NMEA segments GPS_<yyyyMMddHHmmss>_<seconds>.txt; the
 * drive it is recording now has 0 seconds in its folder's name.
 *   POST /?track_query   the drives and their packages: {"faultNo":0,"records":[{"folder":..,"files":[{"name":..,"type":0}]}]}
 *   GET  /GPS_<..>.tar   a segment packed as tar (gzipped when tarGz is set, as firmware that packs tar.gz does)
 *   GET  /current.gpx    the segments of the drive being recorded, one after the other (none while it records none)
 * Packages and current.gpx are made in the data folder from the segments, at start and on each query.
 */
package com.selvonia.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

public class CameraTracks {
    private final CameraServer camera;
    /** Packages are tar.gz (still named .tar) rather than tar. */
    public volatile boolean tarGz;

    public CameraTracks(CameraServer camera) throws IOException {
        this.camera = camera;
        refresh();
        camera.on("track_query", body -> {
            StringBuilder records = new StringBuilder();
            for (Path record : refresh()) {
                StringBuilder files = new StringBuilder();
                for (Path segment : segments(record)) {
                    files.append(files.length() == 0 ? "" : ",").append("{\"name\":")
                            .append(CameraServer.quote(packageName(segment))).append(",\"type\":0}");
                }
                records.append(records.length() == 0 ? "" : ",").append("{\"folder\":")
                        .append(CameraServer.quote(record.getFileName().toString())).append(",\"files\":[").append(files).append("]}");
            }
            return "{\"faultNo\":0,\"records\":[" + records + "]}";
        });
    }

    /** Packs every segment and writes current.gpx; returns the drives' folders. */
    private synchronized List<Path> refresh() throws IOException {
        Path dir = camera.data.resolve("track");
        List<Path> records = new ArrayList<>();
        if (Files.isDirectory(dir)) {
            try (Stream<Path> s = Files.list(dir)) {
                records = s.filter(p -> p.getFileName().toString().matches("\\d{14}_\\d+")).sorted().collect(Collectors.toList());
            }
        }
        ByteArrayOutputStream current = null;
        for (Path record : records) {
            boolean live = record.getFileName().toString().endsWith("_0");
            current = live ? new ByteArrayOutputStream() : current;
            for (Path segment : segments(record)) {
                byte[] text = Files.readAllBytes(segment);
                write(camera.data.resolve(packageName(segment)), tar(segment.getFileName().toString(), text));
                if (live) {
                    current.write(text);
                }
            }
        }
        if (current != null) {
            write(camera.data.resolve("current.gpx"), current.toByteArray());
        } else {
            Files.deleteIfExists(camera.data.resolve("current.gpx"));
        }
        return records;
    }

    private static List<Path> segments(Path record) throws IOException {
        try (Stream<Path> s = Files.list(record)) {
            return s.filter(p -> p.getFileName().toString().matches("GPS_\\d{14}_\\d+\\.txt")).sorted().collect(Collectors.toList());
        }
    }

    private static String packageName(Path segment) {
        return segment.getFileName().toString().replace(".txt", ".tar");
    }

    /** Replaces the file at once, so a download under way reads the old or the new one whole. */
    private static void write(Path file, byte[] bytes) throws IOException {
        Path tmp = file.resolveSibling(file.getFileName() + ".part");
        Files.write(tmp, bytes);
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** A ustar archive holding one file. */
    private byte[] tar(String name, byte[] data) throws IOException {
        byte[] header = new byte[512];
        put(header, 0, name);
        put(header, 100, "0000644");
        put(header, 108, "0000000");
        put(header, 116, "0000000");
        put(header, 124, String.format("%011o", data.length));
        put(header, 136, String.format("%011o", System.currentTimeMillis() / 1000));
        header[156] = '0';
        put(header, 257, "ustar");
        put(header, 263, "00");
        put(header, 148, "        ");
        int sum = 0;
        for (byte b : header) {
            sum += b & 0xff;
        }
        put(header, 148, String.format("%06o", sum));
        header[155] = ' ';
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (OutputStream out = tarGz ? new GZIPOutputStream(bytes) : bytes) {
            out.write(header);
            out.write(data);
            out.write(new byte[(512 - data.length % 512) % 512 + 1024]);
        }
        return bytes.toByteArray();
    }

    private static void put(byte[] header, int at, String s) {
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(b, 0, header, at, b.length);
    }
}
