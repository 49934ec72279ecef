/*
 * Stand-in for the Wi-Fi dash-cam recorder at 192.168.0.1 that the app drives through hisnet CGIs
 * (/cgi-bin/hisnet/*.cgi, replies as  var name="value";  lines or "Success"/"Failure").
 * It keeps camera/common parameters, Wi-Fi name and key, clients, recording state and the set time
 * in memory, and uses a folder as the SD card (subfolders norm, emr, photo; *.MP4 / *.JPG with a
 * .THM thumbnail beside each), served over plain HTTP GET as /sd/<dir>/<file>.
 * The RTSP live stream is not served here.
 *
 * Usage: java -cp <classes> com.selvonia.stubs.RecorderServer [port] [sdFolder]   (port 0 = free port)
 */
package com.selvonia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RecorderServer {

    private static final String CGI = "/cgi-bin/hisnet/";
    private static final List<String> DIRS = List.of("norm", "emr", "photo");
    private static final String OK = "Success\r\n";
    private static final String FAIL = "Failure\r\n";
    private static final String MODEL = "HIS-DVR-01";
    private static final String VERSION = "HIS-DVR-01_V1.0.20240115";
    private static final String BOARD = "HI3556V200";
    private static final String DEFAULT_SSID = "HIS-DVR-0001";
    private static final String DEFAULT_KEY = "12345678";
    /** An 8x8 grey JPEG, written by a trigger as the photo and as its thumbnail. */
    private static final byte[] JPG = Base64.getDecoder().decode("/9j/4AAQSkZJRgABAgAAAQABAAD/2wBDAAgGBgcGBQgHBwcJCQgKDBQNDAsLDBkSEw8UHRofHh0aHBwgJC4nICIsIxwcKDcpLDAxNDQ0Hyc5PTgyPC4zNDL/wAALCAAIAAgBAREA/8QAHwAAAQUBAQEBAQEAAAAAAAAAAAECAwQFBgcICQoL/8QAtRAAAgEDAwIEAwUFBAQAAAF9AQIDAAQRBRIhMUEGE1FhByJxFDKBkaEII0KxwRVS0fAkM2JyggkKFhcYGRolJicoKSo0NTY3ODk6Q0RFRkdISUpTVFVWV1hZWmNkZWZnaGlqc3R1dnd4eXqDhIWGh4iJipKTlJWWl5iZmqKjpKWmp6ipqrKztLW2t7i5usLDxMXGx8jJytLT1NXW19jZ2uHi4+Tl5ufo6erx8vP09fb3+Pn6/9oACAEBAAA/APn+v//Z");

    /** Allowed values per parameter type; the first one is the factory default. */
    private static final Map<String, List<String>> CAM_VALUES = new LinkedHashMap<>();
    private static final Map<String, List<String>> COMM_VALUES = new LinkedHashMap<>();

    static {
        CAM_VALUES.put("ENC_PAYLOAD_TYPE", List.of("H264", "H265"));
        CAM_VALUES.put("Rec_Split_Time", List.of("1MIN", "3MIN", "5MIN"));
        CAM_VALUES.put("ANTIFLICKER", List.of("50", "60", "NONE"));
        CAM_VALUES.put("FLIP", List.of("OFF", "ON"));
        CAM_VALUES.put("MIRROR", List.of("OFF", "ON"));
        CAM_VALUES.put("MEDIAMODE", List.of("1080P30"));
        COMM_VALUES.put("AUDIO", List.of("1", "0"));
        COMM_VALUES.put("GSR_SENSITIVITY", List.of("MIDDLE", "OFF", "LOW", "HIGH"));
        COMM_VALUES.put("GSR_PARKING", List.of("OFF", "LOW", "MIDDLE", "HIGH"));
        COMM_VALUES.put("LOW_FPS_REC", List.of("0", "1"));
        COMM_VALUES.put("LOW_FPS_REC_TIME", List.of("0", "1", "2", "3"));
        COMM_VALUES.put("VOLUME", List.of("MIDDLE", "OFF", "LOW", "HIGH"));
    }

    private final Path sd;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, String> camParams = new ConcurrentHashMap<>();
    private final Map<String, String> commParams = new ConcurrentHashMap<>();
    private final Set<String> clients = ConcurrentHashMap.newKeySet();
    private volatile boolean recording;
    private volatile String systime;
    private volatile String ssid;
    private volatile String key;

    private RecorderServer(int port, Path sd) throws IOException {
        this.sd = sd;
        factoryDefaults();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** Starts a recorder on 127.0.0.1:port (0 = free port) whose SD card is the given folder. */
    public static RecorderServer start(int port, Path sdFolder) throws IOException {
        return new RecorderServer(port, sdFolder);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Camera parameters of NORM_REC by type, e.g. "FLIP" -> "ON". */
    public Map<String, String> camParams() {
        return Collections.unmodifiableMap(camParams);
    }

    /** Common parameters by type, e.g. "AUDIO" -> "1". */
    public Map<String, String> commParams() {
        return Collections.unmodifiableMap(commParams);
    }

    /** Registered client IPs. */
    public Set<String> clients() {
        return Collections.unmodifiableSet(clients);
    }

    public boolean isRecording() {
        return recording;
    }

    /** The last value given to setsystime, or null. */
    public String systime() {
        return systime;
    }

    public String wifiSsid() {
        return ssid;
    }

    public String wifiKey() {
        return key;
    }

    private synchronized void factoryDefaults() {
        CAM_VALUES.forEach((k, v) -> camParams.put(k, v.get(0)));
        COMM_VALUES.forEach((k, v) -> commParams.put(k, v.get(0)));
        ssid = DEFAULT_SSID;
        key = DEFAULT_KEY;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = decode(ex.getRequestURI().getRawPath()).trim();
            if (path.startsWith(CGI) && path.endsWith(".cgi")) {
                String reply = cgi(path.substring(CGI.length(), path.length() - 4), query(ex.getRequestURI().getRawQuery()));
                if (reply == null) {
                    send(ex, 404, "text/html", "<html><body><h1>404 Not Found</h1></body></html>".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, "text/plain; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
                }
                return;
            }
            Path file = sdFile(path);
            if (file == null || !Files.isRegularFile(file)) {
                send(ex, 404, "text/html", "<html><body><h1>404 Not Found</h1></body></html>".getBytes(StandardCharsets.UTF_8));
            } else {
                String name = file.getFileName().toString();
                send(ex, 200, name.endsWith(".MP4") ? "video/mp4" : "image/jpeg", Files.readAllBytes(file));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** Answers one CGI by name; null means no such CGI. */
    private synchronized String cgi(String name, Map<String, String> q) throws IOException {
        switch (name) {
            case "setsystime":
                if (q.getOrDefault("-time", "").isEmpty()) return FAIL;
                systime = q.get("-time");
                return OK;
            case "getsdstatus":
                if (!hasCard()) return "var sdstatus=\"0\";\r\n";
                FileStore store = Files.getFileStore(sd);
                return var("sdstatus", "1") + var("sdtotalspace", store.getTotalSpace() / (1024 * 1024))
                        + var("sdfreespace", store.getUsableSpace() / (1024 * 1024));
            case "sdcommand":
                if (!q.containsKey("-format") || !hasCard()) return FAIL;
                for (String d : DIRS) {
                    for (Path p : files(d, null)) Files.deleteIfExists(p);
                }
                recording = false;
                return OK;
            case "reset":
                factoryDefaults();
                return OK;
            case "workmodecmd":
                return workmode(q.getOrDefault("-cmd", ""));
            case "client": {
                String ip = q.getOrDefault("-ip", "");
                if (ip.isEmpty()) return FAIL;
                if ("register".equals(q.get("-operation"))) {
                    clients.add(ip);
                } else if ("unregister".equals(q.get("-operation"))) {
                    clients.remove(ip);
                } else {
                    return FAIL;
                }
                return OK;
            }
            case "getcamparam":
            case "getcommparam": {
                String v = (name.equals("getcamparam") ? camParams : commParams).get(q.getOrDefault("-type", ""));
                return v == null ? FAIL : var("value", v);
            }
            case "setcamparam":
            case "setcommparam": {
                boolean cam = name.equals("setcamparam");
                String type = q.getOrDefault("-type", "");
                List<String> allowed = (cam ? CAM_VALUES : COMM_VALUES).get(type);
                String v = q.getOrDefault("-value", "");
                if (allowed == null || !allowed.contains(v)) return FAIL;
                (cam ? camParams : commParams).put(type, v);
                return OK;
            }
            case "getcamparamcapability": {
                List<String> allowed = CAM_VALUES.get(q.getOrDefault("-type", ""));
                return allowed == null ? FAIL : var("capability", String.join(",", allowed));
            }
            case "getdircapability":
                return var("capability", String.join(",", DIRS));
            case "getdirfilecount":
                if (!hasCard() || !DIRS.contains(q.get("-dir"))) return FAIL;
                return var("count", files(q.get("-dir"), true).size());
            case "getdirfilelist": {
                if (!hasCard() || !DIRS.contains(q.get("-dir"))) return FAIL;
                List<Path> all = files(q.get("-dir"), true);
                int start = Math.max(0, intParam(q, "-start", 0));
                int end = Math.min(all.size() - 1, intParam(q, "-end", all.size() - 1));
                StringBuilder sb = new StringBuilder();
                for (int i = start; i <= end; i++) {
                    sb.append("sd/").append(q.get("-dir")).append('/').append(all.get(i).getFileName()).append(';');
                }
                return sb.append("\r\n").toString();
            }
            case "getfileinfo": {
                Path f = sdFile(q.getOrDefault("-name", ""));
                if (f == null || !Files.isRegularFile(f)) return FAIL;
                long modified = Files.getLastModifiedTime(f).toMillis();
                return var("size", Files.size(f)) + var("path", "/sd/" + f.getParent().getFileName() + "/" + f.getFileName())
                        + var("time", modified / 1000)
                        + var("create", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(modified)));
            }
            case "deletefile": {
                Path f = sdFile(q.getOrDefault("-name", ""));
                if (f == null || !Files.isRegularFile(f) || isThumb(f)) return FAIL;
                Files.delete(f);
                Files.deleteIfExists(thumb(f));
                return OK;
            }
            case "getdeviceattr":
                return var("model", MODEL) + var("softversion", VERSION) + var("boardversion", BOARD);
            case "getwifi":
                return var("wifimode", "AP") + var("wifissid", ssid) + var("wifikey", key);
            case "setwifi": {
                String s = q.getOrDefault("-wifissid", "");
                String k = q.getOrDefault("-wifikey", "");
                if (s.isEmpty() || s.getBytes(StandardCharsets.UTF_8).length > 32 || k.length() < 8 || k.length() > 63) {
                    return FAIL;
                }
                ssid = s;
                key = k;
                return OK;
            }
            case "getworkmode":
                return var("workmode", "NORM_REC");
            case "getworkstate":
                return var("recording", recording ? "1" : "0");
            case "checkconnect":
                return OK;
            default:
                return null;
        }
    }

    /** workmodecmd: start / stop recording, trigger a photo, youjia (activate). */
    private String workmode(String cmd) throws IOException {
        switch (cmd) {
            case "youjia":
                return OK;
            case "start":
                if (!hasCard()) return FAIL;
                recording = true;
                return OK;
            case "stop":
                recording = false;
                return OK;
            case "trigger": {
                if (!hasCard()) return FAIL;
                Path dir = Files.createDirectories(sd.resolve("photo"));
                String base = new SimpleDateFormat("yyyy_MM_dd_HHmmss").format(new Date());
                Path jpg = dir.resolve(base + ".JPG");
                for (int n = 1; Files.exists(jpg); n++) jpg = dir.resolve(base + "_" + n + ".JPG");
                Files.write(jpg, JPG);
                Files.write(thumb(jpg), JPG);
                return OK;
            }
            default:
                return FAIL;
        }
    }

    private boolean hasCard() {
        return Files.isDirectory(sd);
    }

    /** Media files (or, with media null, all files) of one SD folder, sorted by name. */
    private List<Path> files(String dir, Boolean media) throws IOException {
        Path d = sd.resolve(dir);
        if (!Files.isDirectory(d)) return new ArrayList<>();
        try (Stream<Path> s = Files.list(d)) {
            return s.filter(Files::isRegularFile)
                    .filter(p -> media == null || (!isThumb(p) && p.toString().matches(".*\\.(MP4|JPG)")))
                    .sorted().collect(Collectors.toList());
        }
    }

    /** Maps "/sd/<dir>/<file>" or "sd/<dir>/<file>" (double slashes allowed) to the card folder; null if outside it. */
    private Path sdFile(String name) {
        String[] parts = name.trim().replaceAll("/+", "/").replaceFirst("^/", "").split("/");
        if (parts.length != 3 || !parts[0].equals("sd") || !DIRS.contains(parts[1])
                || parts[2].isEmpty() || parts[2].startsWith(".")) {
            return null;
        }
        return sd.resolve(parts[1]).resolve(parts[2]);
    }

    private static boolean isThumb(Path p) {
        return p.getFileName().toString().endsWith(".THM");
    }

    private static Path thumb(Path media) {
        String n = media.getFileName().toString();
        return media.resolveSibling(n.substring(0, n.lastIndexOf('.')) + ".THM");
    }

    private static String var(String name, Object value) {
        return "var " + name + "=\"" + value + "\";\r\n";
    }

    private static int intParam(Map<String, String> q, String k, int def) {
        try {
            return Integer.parseInt(q.get(k).trim());
        } catch (Exception e) {
            return def;
        }
    }

    /** Splits a raw query "-a=1&-b" into a map; %XX is decoded, '+' is kept as is. */
    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            q.put(decode(k), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return q;
    }

    private static String decode(String s) {
        return s == null ? "" : URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path sd;
        if (args.length > 1) {
            sd = Paths.get(args[1]);
        } else {
            sd = Files.createTempDirectory("recorder-sd");
            for (String d : DIRS) Files.createDirectories(sd.resolve(d));
        }
        RecorderServer s = start(port, sd);
        System.out.println("RecorderServer listening on " + s.port());
    }
}
