/*
 * Stand-in part of CameraServer (the camera SDK's Wi-Fi camera): the camera unit itself. It keeps the camera's attributes
 * (name, model, version, serial), its users and their passwords, its parameters and its card's size in
 * <data>/unit.properties (its values over a new camera's; written when missing), the phones logged on to it in memory, and
 * answers:
 *   query_devinfo   its attributes
 *   logon           {user (else the default user), password, level, uid}: faultNo 0 and a session id, or FAULT_LOGON_REFUSED
 *   base_info       {date, imei, time_zone, format, lang} kept as parameters; its maker, type, model and p2p uuid
 *   query_detail    its attributes, default user and card sizes (KB)
 *   storage_info    its card's sizes (KB) and file counts, from the files in its data folder
 *   mail_msg        the events queued since the last poll, as "msg"
 */
package com.selvonia.stubs;

import static com.selvonia.stubs.CameraServer.quote;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class CameraUnit {
    /** The fault of a logon with an unknown user or a wrong password. */
    public static final int FAULT_LOGON_REFUSED = 0x77000055;

    private final CameraServer camera;
    private final Path file;
    public final Properties state = new Properties();
    /** The phones logged on: their uid and the session id given to them. */
    public final Map<String, String> phones = new ConcurrentHashMap<>();

    public CameraUnit(CameraServer camera) throws IOException {
        this.camera = camera;
        file = camera.data.resolve("unit.properties");
        state.setProperty("name", "YXYT_8A21");
        state.setProperty("model", "YX-C1");
        state.setProperty("version", "V1.0.3");
        state.setProperty("sn", "YX8A21000001");
        state.setProperty("mac", "c0:ff:ee:8a:21:01");
        state.setProperty("mfr", "selvonia");
        state.setProperty("type", "1");
        state.setProperty("default_user", "admin");
        state.setProperty("user.admin", "1234567890");
        state.setProperty("sdcapacity", "31250000");
        if (Files.exists(file)) {
            try (Reader in = Files.newBufferedReader(file)) {
                state.load(in);
            }
        } else {
            Files.createDirectories(camera.data);
            save();
        }
        camera.on("query_devinfo", body -> "{\"faultNo\":0,\"name\":" + get("name") + ",\"model\":" + get("model")
                + ",\"version\":" + get("version") + ",\"sn\":" + get("sn") + "}");
        camera.on("logon", this::logon);
        camera.on("base_info", this::baseInfo);
        camera.on("query_detail", body -> "{\"faultNo\":0,\"nickname\":" + get("name") + ",\"model\":" + get("model")
                + ",\"version\":" + get("version") + ",\"sn\":" + get("sn") + ",\"macaddr\":" + get("mac")
                + ",\"uuid\":" + quote("uuid-" + state.getProperty("sn")) + ",\"default_user\":" + get("default_user")
                + ",\"sdcapacity\":" + state.getProperty("sdcapacity") + ",\"sdspare\":" + spareKb() + "}");
        camera.on("storage_info", body -> "{\"faultNo\":0,\"sdcapacity\":" + state.getProperty("sdcapacity")
                + ",\"sdspare\":" + spareKb() + ",\"n_num\":" + files().size()
                + ",\"g_num\":" + files().stream().filter(f -> f.getParent().endsWith("emr")).count() + "}");
        camera.on("mail_msg", body -> "{\"faultNo\":0,\"msg\":" + camera.takeEvents() + "}");
    }

    private String logon(String body) {
        Map<?, ?> request = (Map<?, ?>) CameraServer.parseJson(body);
        Object user = request.containsKey("user") ? request.get("user") : state.getProperty("default_user");
        String password = state.getProperty("user." + user);
        if (password == null || !password.equals(request.get("password"))) {
            return CameraServer.fault(FAULT_LOGON_REFUSED);
        }
        String session = Long.toHexString(System.nanoTime());
        phones.put(String.valueOf(request.get("uid")), session);
        return "{\"faultNo\":0,\"acSessionId\":" + quote(session) + "}";
    }

    private String baseInfo(String body) throws IOException {
        Map<?, ?> params = (Map<?, ?>) CameraServer.parseJson(body);
        for (Map.Entry<?, ?> e : params.entrySet()) {
            state.setProperty("param." + e.getKey(), String.valueOf(e.getValue()));
        }
        save();
        return "{\"faultNo\":0,\"mfr\":" + get("mfr") + ",\"type\":" + state.getProperty("type") + ",\"model\":"
                + get("model") + ",\"p2p_uuid\":" + quote("p2p-" + state.getProperty("sn")) + "}";
    }

    /** The card's spare KB: its capacity less its files. */
    private long spareKb() throws IOException {
        long used = 0;
        for (Path f : files()) {
            used += Files.size(f);
        }
        return Long.parseLong(state.getProperty("sdcapacity")) - used / 1024;
    }

    /** The files on the card: the data folder's, less this part's own state. */
    private List<Path> files() throws IOException {
        try (Stream<Path> all = Files.walk(camera.data)) {
            return all.filter(Files::isRegularFile).filter(f -> !f.equals(file)).collect(Collectors.toList());
        }
    }

    private void save() throws IOException {
        try (Writer out = Files.newBufferedWriter(file)) {
            state.store(out, "camera unit");
        }
    }

    private String get(String key) {
        return quote(state.getProperty(key));
    }
}
