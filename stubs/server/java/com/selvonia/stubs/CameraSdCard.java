/*
 * Stand-in for the camera's SD card, a part of the CameraServer stand-in. The card is the folder
 * DCIM of the camera's data folder: DCIM/Photo (photos), DCIM/Movie (recordings), DCIM/Event (clips
 * the camera cut for the phone, which takes them off the card once it has them), DCIM/Rear (the
 * rear camera's files) and DCIM/Thumb (the timeline's thumbnails, named by their GMT time
 * yyyyMMddHHmmss.jpg). A recording's preview picture, NAME_T.jpg, is kept beside it and not listed.
 * Its commands:
 *   res_event_query       the front camera's files: {"faultNo":0,"event":[{name, path, size, video, type, crop}]}
 *   res_event_query_rear  the rear camera's files, the same way
 *   res_event_del         {"name":[...]} deletes those files; FAULT_NO_FILE when one is not there
 * A file's name is its path in the data folder, so it is fetched through CameraServer's file
 * serving (GET /<name>, ranges honoured). At start, the thumbnails of each minute are packed into
 * <yyyyMMddHHmm00>.tar in the data folder (a folder of that name holding them), unless that package
 * is already there.
 */
package com.selvonia.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

public class CameraSdCard {

    /** Fault of a delete naming a file that is not on the card. */
    public static final int FAULT_NO_FILE = 1996488705;

    private final Path card;
    private final Path data;

    public CameraSdCard(CameraServer camera) throws IOException {
        data = camera.data;
        card = data.resolve("DCIM");
        camera.on("res_event_query", body -> list("Photo", "Movie", "Event"));
        camera.on("res_event_query_rear", body -> list("Rear"));
        camera.on("res_event_del", this::delete);
        packThumbs();
    }

    private synchronized String list(String... folders) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (String folder : folders) {
            for (Path f : files(card.resolve(folder))) {
                String name = data.relativize(f).toString().replace('\\', '/');
                if (name.matches(".*_T\\.[^./]*")) {
                    continue; // a recording's preview, kept beside it
                }
                boolean video = name.toUpperCase().endsWith(".MP4");
                sb.append(sb.length() == 0 ? "" : ",").append("{\"name\":").append(CameraServer.quote(name))
                        .append(",\"path\":").append(CameraServer.quote("A:\\" + name.replace('/', '\\')))
                        .append(",\"size\":").append(Files.size(f))
                        .append(",\"video\":").append(video)
                        .append(",\"type\":").append(video ? 3 : 0)
                        .append(",\"crop\":").append(folder.equals("Event") ? 1 : 0).append('}');
            }
        }
        return "{\"faultNo\":0,\"event\":[" + sb + "]}";
    }

    @SuppressWarnings("unchecked")
    private synchronized String delete(String body) throws IOException {
        List<Object> names = (List<Object>) ((Map<String, Object>) CameraServer.parseJson(body)).get("name");
        int fault = 0;
        for (Object name : names) {
            Path f = data.resolve((String) name).normalize();
            if (!f.startsWith(card) || !Files.deleteIfExists(f)) {
                fault = FAULT_NO_FILE;
            }
        }
        return CameraServer.fault(fault);
    }

    /** The card's thumbnails by the minute they fall in, each minute's packed into its tar. */
    private void packThumbs() throws IOException {
        Map<String, List<Path>> minutes = new TreeMap<>();
        for (Path f : files(card.resolve("Thumb"))) {
            String time = f.getFileName().toString();
            minutes.computeIfAbsent(time.substring(0, 12) + "00", k -> new ArrayList<>()).add(f);
        }
        for (Map.Entry<String, List<Path>> minute : minutes.entrySet()) {
            Path tar = data.resolve(minute.getKey() + ".tar");
            if (Files.exists(tar)) {
                continue;
            }
            try (OutputStream out = Files.newOutputStream(tar)) {
                tarEntry(out, minute.getKey() + "/", null);
                for (Path f : minute.getValue()) {
                    tarEntry(out, minute.getKey() + "/" + f.getFileName(), Files.readAllBytes(f));
                }
                out.write(new byte[1024]);
            }
        }
    }

    /** One ustar entry: a folder when content is null, else a file. */
    private static void tarEntry(OutputStream out, String name, byte[] content) throws IOException {
        byte[] header = new byte[512];
        put(header, 0, name);
        put(header, 100, "0000755");
        put(header, 108, "0000000");
        put(header, 116, "0000000");
        put(header, 124, String.format("%011o", content == null ? 0 : content.length));
        put(header, 136, String.format("%011o", 0));
        header[156] = (byte) (content == null ? '5' : '0');
        put(header, 257, "ustar");
        put(header, 263, "00");
        for (int i = 148; i < 156; i++) {
            header[i] = ' ';
        }
        int sum = 0;
        for (byte b : header) {
            sum += b & 0xff;
        }
        put(header, 148, String.format("%06o", sum));
        header[155] = ' ';
        out.write(header);
        if (content != null) {
            out.write(content);
            out.write(new byte[(512 - content.length % 512) % 512]);
        }
    }

    private static void put(byte[] header, int at, String s) {
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(b, 0, header, at, b.length);
    }

    private static List<Path> files(Path folder) throws IOException {
        List<Path> list = new ArrayList<>();
        if (Files.isDirectory(folder)) {
            try (Stream<Path> s = Files.list(folder)) {
                s.filter(Files::isRegularFile).sorted().forEach(list::add);
            }
        }
        return list;
    }
}
