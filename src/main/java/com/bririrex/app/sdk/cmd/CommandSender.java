/*
 * Posts one command to a camera over plain HTTP and wraps the JSON answer. A per-model handler may
 * shape both the request and the reply. sendCmd looks up the handler, builds the key and body,
 * calls post, then passes a parsed reply to the handler. Any failure before parsing ends in
 * FAULT_NOT_SENT without the handler hearing of it.
 */
package com.bririrex.app.sdk.cmd;

import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.command.CommandHandler;
import com.bririrex.app.sdk.net.message.DeviceMessage;
import com.bririrex.app.sdk.net.message.DeviceRequest;
import com.bririrex.app.sdk.net.message.JsonMessage;
import com.bririrex.app.sdk.service.HandlerRegistry;
import com.bririrex.app.sdk.utils.VLog;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends a command to a camera and returns its reply. The handler registered for the command's
 * handler type and the camera's model names the request and builds its JSON body; the body goes
 * to http://&lt;camera&gt;/?&lt;request key&gt;, and the camera answers a JSON object whose faultNo is 0
 * or its fault. The handler then takes the reply. A command that does not reach the camera comes
 * back with FAULT_NOT_SENT.
 */
public class CommandSender {
    /**
     * Set by sendCmd itself when the exchange fails before a reply is parsed.
     */
    public static final int FAULT_NOT_SENT = -1;

    public static DeviceMessage sendCmd(CameraDevice device, CommandType type, Object param) {
        // May be null when no handler is registered for this pair. The command's own requestKey is
        // then used, and param goes out as its String form (no body when param is null).
        CommandHandler handler = HandlerRegistry.getInstance().getHandler(type.handlerType, device.devModel);
        DeviceRequest request = new DeviceRequest();
        request.target = device;
        request.param = param;
        JsonMessage reply = new JsonMessage();
        reply.device = device;
        try {
            String key = handler != null ? handler.getRequestKey(type) : type.requestKey;
            String body = handler != null ? handler.buildReply(type, request) : param == null ? "" : String.valueOf(param);
            // A body that is not a JSON object throws here, so it also counts as not sent.
            reply.json = new JSONObject(post("http://" + device.ipAddress + "/?" + key, body));
            // optInt gives 0 when the reply has no faultNo, so such a reply counts as a success.
            reply.faultNo = reply.json.optInt("faultNo");
        } catch (Exception e) {
            VLog.w("CommandSender", type + " not sent to " + device.ipAddress + ": " + e);
            reply.faultNo = FAULT_NOT_SENT;
            return reply;
        }
        if (handler != null) {
            // The handler also gets replies with a nonzero faultNo and decides itself what to do.
            // An exception it throws is not caught here.
            handler.onResponse(type, reply);
        }
        return reply;
    }

    private static String post(String url, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(15000);
        try {
            // An empty body leaves output off, so the request goes out as a GET. A non-empty one
            // goes out as a JSON POST.
            if (body != null && !body.isEmpty()) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Any status but 200 throws, which sendCmd turns into FAULT_NOT_SENT.
            if (conn.getResponseCode() != 200) {
                throw new java.io.IOException("HTTP " + conn.getResponseCode());
            }
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    all.write(buf, 0, n);
                }
            }
            return all.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
