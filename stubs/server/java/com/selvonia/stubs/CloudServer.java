/*
 * Stand-in for the camera vendor's cloud that the camera SDK (com.bririrex.app) calls at
 * ServerUrls.baseUrl (setting bririrex.server_url): the user's login and profile, the cameras'
 * alarm events (list, unread count, mark read) and remote preview (wake a camera, its stream
 * address). The real cloud cannot be had, so this plain program keeps users, sessions, cameras,
 * alarms and streams in memory, seeded from cloud-data.properties, and computes each reply in the
 * shapes the SDK reads: {"error_code":int,"error_info":"<JSON text or message>",...}.
 * A session is the JSESSIONID cookie a login gives; it ends after the user's session_timeout
 * seconds unused, or when the same user logs in again. Requests without a live session get 401.
 * GET / answers 200 (the SDK's internet probe may be pointed at it).
 *
 * Usage: java -cp <classes> com.selvonia.stubs.CloudServer [port] [dataFile]
 *        (port 0 = a free port; binds 127.0.0.1 only; paths may carry a prefix such as /api)
 */
package com.selvonia.stubs;

import static com.selvonia.stubs.CameraServer.quote;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CloudServer {

    private static final class User {
        int id;
        String login, password, name, location, phone;
        int timeout, points;
        String[] designations = {}, roles = {};
    }

    private static final class Camera {
        String owner, stream;
        boolean boundElsewhere, awake, streaming;
    }

    private static final class Alarm {
        long id, time;
        String uuid, thumb, video, hd;
        double lat, lon;
        int speed;
        boolean read;
    }

    private record Session(String login, long[] lastUse) {
    }

    private final HttpServer http;
    private final Map<String, User> users = new LinkedHashMap<>();     // by login name
    private final Map<String, Camera> cameras = new HashMap<>();        // by uuid
    private final List<Alarm> alarms = new ArrayList<>();
    private final Map<String, Session> sessions = new HashMap<>();     // by session id

    private CloudServer(int port, Path dataFile) throws IOException {
        if (dataFile != null) {
            load(dataFile);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on 127.0.0.1:port (0 = a free port), seeded from dataFile (null = empty). */
    public static CloudServer start(int port, Path dataFile) throws IOException {
        return new CloudServer(port, dataFile);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8082;
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/server/cloud-data.properties");
        CloudServer server = start(port, data);
        System.out.println("CloudServer listening on " + server.port());
    }

    // ---- data file ----

    /**
     * key=value lines (UTF-8, # comments):
     * user.LOGIN=id|password|session_timeout s|name|location|phone|points|type:des;..|role:des;..
     * camera.UUID=owner login|stream address|bound (yes, or other: bound to another vehicle)
     * alarm.ID=uuid|time ms|latitude|longitude|speed|read 0/1|thumbnail|video|hd video
     */
    private void load(Path dataFile) throws IOException {
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            line = line.trim();
            int eq = line.indexOf('=');
            if (line.isEmpty() || line.startsWith("#") || eq < 0) {
                continue;
            }
            String key = line.substring(0, eq).trim();
            String[] f = (line.substring(eq + 1).trim() + "|||||||||").split("\\|", -1);
            if (key.startsWith("user.")) {
                User u = new User();
                u.login = key.substring(5);
                u.id = Integer.parseInt(f[0]);
                u.password = f[1];
                u.timeout = Integer.parseInt(f[2]);
                u.name = f[3];
                u.location = f[4];
                u.phone = f[5];
                u.points = f[6].isEmpty() ? 0 : Integer.parseInt(f[6]);
                u.designations = f[7].isEmpty() ? u.designations : f[7].split(";");
                u.roles = f[8].isEmpty() ? u.roles : f[8].split(";");
                users.put(u.login, u);
            } else if (key.startsWith("camera.")) {
                Camera c = new Camera();
                c.owner = f[0];
                c.stream = f[1];
                c.boundElsewhere = "other".equals(f[2]);
                cameras.put(key.substring(7), c);
            } else if (key.startsWith("alarm.")) {
                Alarm a = new Alarm();
                a.id = Long.parseLong(key.substring(6));
                a.uuid = f[0];
                a.time = Long.parseLong(f[1]);
                a.lat = Double.parseDouble(f[2]);
                a.lon = Double.parseDouble(f[3]);
                a.speed = Integer.parseInt(f[4]);
                a.read = "1".equals(f[5]);
                a.thumb = f[6];
                a.video = f[7];
                a.hd = f[8];
                alarms.add(a);
            }
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = ex.getRequestURI().getPath();
            String reply;
            int status = 200;
            synchronized (this) {
                if (path.equals("/") || path.isEmpty()) {
                    reply = "cloud";
                } else if (path.endsWith("/user/login")) {
                    reply = login(VendorServer.parseForm(body));
                } else {
                    User me = sessionUser(ex.getRequestHeaders().getFirst("Cookie"));
                    reply = me == null ? null : route(me, ex.getRequestMethod(), path, body);
                    status = me == null ? 401 : reply == null ? 404 : 200;
                    if (me == null) {
                        reply = error(401, "session expired");
                    }
                }
            }
            send(ex, status, reply == null ? "no such endpoint: " + path : reply);
        } catch (RuntimeException e) {
            send(ex, 500, String.valueOf(e));
        }
    }

    private static void send(HttpExchange ex, int status, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private String route(User me, String method, String path, String body) {
        String uuid = path.substring(path.lastIndexOf('/') + 1);
        Camera cam = cameras.get(uuid);
        boolean mine = cam != null && cam.owner.equals(me.login);
        if (method.equals("GET") && path.endsWith("/user/" + me.id)) {
            return profile(me);
        } else if (path.endsWith("/event/list")) {
            return alarmList(me, body);
        } else if (path.endsWith("/event/count")) {
            long n = mineAlarms(me, field(body, "uuid")).stream()
                    .filter(a -> a.read == "1".equals(field(body, "readStatus"))).count();
            return ok("{\"eventCount\":" + n + "}");
        } else if (path.endsWith("/event/markRead")) {
            for (Alarm a : mineAlarms(me, null)) {
                if (Pattern.compile("[\\[,]\\s*" + a.id + "\\s*[,\\]]").matcher(body).find()) {
                    a.read = true;
                }
            }
            return ok("");
        } else if (path.contains("/device/awaken/")) {
            if (!mine) {
                return error(404, "no such camera");
            } else if (cam.boundElsewhere) {
                return error(-100, "bound to another vehicle");
            }
            cam.awake = method.equals("GET");
            cam.streaming &= cam.awake;
            return ok("");
        } else if (path.contains("/device/zhibo/playUrl/")) {
            if (!mine || !cam.awake) {
                return error(404, "camera not awake");
            }
            cam.streaming = method.equals("GET");
            return cam.streaming ? "{\"error_code\":0,\"playUrl\":\"" + cam.stream + "\"}" : ok("");
        }
        return null;
    }

    private String login(Map<String, String> form) {
        User u = users.get(form.get("username"));
        if (u == null || !u.password.equals(form.get("password"))) {
            return error(1001, "wrong user name or password");
        }
        sessions.values().removeIf(s -> s.login.equals(u.login));
        String sid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sid, new Session(u.login, new long[] {System.currentTimeMillis()}));
        return "{\"error_code\":0,\"user_id\":" + u.id + ",\"error_info\":"
                + quote("{\"session_timeout\":\"" + u.timeout + "\",\"session\":\"" + sid + "\"}") + "}";
    }

    /** The user of a live session named in the cookie, its use renewed; null when none. */
    private User sessionUser(String cookie) {
        Matcher m = Pattern.compile("JSESSIONID=(\\w+)").matcher(cookie == null ? "" : cookie);
        Session s = m.find() ? sessions.get(m.group(1)) : null;
        if (s == null) {
            return null;
        }
        User u = users.get(s.login);
        long now = System.currentTimeMillis();
        if (now - s.lastUse[0] > u.timeout * 1000L) {
            sessions.remove(m.group(1));
            return null;
        }
        s.lastUse[0] = now;
        return u;
    }

    private String profile(User u) {
        StringBuilder des = new StringBuilder();
        for (int i = 0; i < u.designations.length; i++) {
            String[] d = u.designations[i].split(":", 2);
            des.append(i == 0 ? "" : ",").append("{\"id\":").append(i + 1).append(",\"type\":").append(d[0])
                    .append(",\"des\":").append(quote(d[1])).append('}');
        }
        StringBuilder roles = new StringBuilder();
        for (int i = 0; i < u.roles.length; i++) {
            String[] r = u.roles[i].split(":", 2);
            roles.append(i == 0 ? "" : ",").append("{\"id\":").append(i + 1).append(",\"role\":").append(quote(r[0]))
                    .append(",\"roleDes\":").append(quote(r[1])).append('}');
        }
        return "{\"name\":" + quote(u.name) + ",\"loginName\":" + quote(u.login) + ",\"location\":" + quote(u.location)
                + ",\"phoneNo\":" + quote(u.phone) + ",\"points\":" + u.points + ",\"designation\":[" + des
                + "],\"roles\":[" + roles + "],\"pointsObj\":{\"id\":" + u.id + ",\"totalPoints\":" + u.points + "}}";
    }

    /** The user's cameras' alarms (of one camera unless uuid is null), newest first. */
    private List<Alarm> mineAlarms(User me, String uuid) {
        List<Alarm> list = new ArrayList<>();
        for (Alarm a : alarms) {
            Camera c = cameras.get(a.uuid);
            if (c != null && c.owner.equals(me.login) && (uuid == null || uuid.equals(a.uuid))) {
                list.add(a);
            }
        }
        list.sort((a, b) -> Long.compare(b.time, a.time));
        return list;
    }

    private String alarmList(User me, String body) {
        List<Alarm> list = mineAlarms(me, field(body, "uuid"));
        int size = Math.max(1, Integer.parseInt(field(body, "pageSize")));
        int page = Integer.parseInt(field(body, "pageNum"));
        StringBuilder data = new StringBuilder();
        for (int i = (page - 1) * size; i >= 0 && i < Math.min(list.size(), page * size); i++) {
            Alarm a = list.get(i);
            data.append(data.length() == 0 ? "" : ",").append("{\"id\":").append(a.id).append(",\"uuid\":")
                    .append(quote(a.uuid)).append(",\"eventType\":7,\"time\":").append(a.time).append(",\"serverTime\":")
                    .append(a.time + 1000).append(",\"latitude\":").append(a.lat).append(",\"longitude\":").append(a.lon)
                    .append(",\"detail\":{\"speed\":").append(a.speed).append(",\"thumbnailurl\":").append(quote(a.thumb))
                    .append(",\"videourl\":").append(quote(a.video)).append(",\"hdurl\":").append(quote(a.hd))
                    .append(",\"status\":").append(a.read ? 1 : 0).append("}}");
        }
        return ok("{\"total\":" + list.size() + ",\"totalPage\":" + (list.size() + size - 1) / size
                + ",\"data\":[" + data + "]}");
    }

    // ---- small JSON helpers ----

    /** A string or number field of a flat JSON object; null when absent. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"([^\"]*)\"|-?[\\w.]+)").matcher(json);
        return !m.find() ? null : m.group(2) != null ? m.group(2) : m.group(1);
    }

    private static String ok(String info) {
        return "{\"error_code\":0,\"error_info\":" + quote(info) + "}";
    }

    private static String error(int code, String message) {
        return "{\"error_code\":" + code + ",\"error_info\":" + quote(message) + "}";
    }
}
