/*
 * Wraps an HttpURLConnection for one cloud call. A factory picks the method, header calls set
 * properties, and send writes the body and reads the status and text, which code and body return
 * afterwards. Listeners registered statically hear the outcome of every send.
 */
package com.bririrex.app.sdk.net.http.request;

import com.bririrex.app.sdk.net.callback.RequestListener;
import com.bririrex.app.sdk.utils.IoUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One HTTP request to the cloud: set its headers, send its body, then read code and body.
 */
public class CloudRequest {
    /**
     * Static and copy-on-write: the list is shared by all requests, and a listener added during a
     * send is not seen by the loop in progress.
     */
    private static final List<RequestListener> listeners = new CopyOnWriteArrayList<>();
    private final HttpURLConnection connection;
    /**
     * code stays -1 and body stays "" until send reads a reply. body also stays "" when the reply
     * has no stream.
     */
    private int code = -1;
    private String body = "";

    private CloudRequest(String url, String method) {
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
        } catch (IOException e) {
            // A malformed URL or method becomes an unchecked exception carrying the URL, so the
            // factories declare nothing.
            throw new IllegalArgumentException(url, e);
        }
    }

    public static CloudRequest post(String url) {
        return new CloudRequest(url, "POST");
    }

    public static CloudRequest get(String url) {
        return new CloudRequest(url, "GET");
    }

    public static CloudRequest delete(String url) {
        return new CloudRequest(url, "DELETE");
    }

    public CloudRequest contentType(String type) {
        return header("Content-Type", type);
    }

    /**
     * Returns this for chaining. Headers must be set before send, since the connection is made
     * there.
     */
    public CloudRequest header(String name, String value) {
        connection.setRequestProperty(name, value);
        return this;
    }

    /**
     * Hears every request sent from now on (action 0): its reply, or its failure when none came;
     * a reply refusing the request (code 400 and above) is also told as a failure.
     */
    public static void register(RequestListener listener) {
        listeners.add(listener);
    }

    /** Sends the body (none when null) and reads the reply. */
    public CloudRequest send(String data) throws IOException {
        String url = connection.getURL().toString();
        try {
            sendAndRead(data);
        } catch (IOException e) {
            // Every listener hears the failure before the exception is rethrown to the caller.
            for (RequestListener l : listeners) {
                l.onFailure(0, url, e.toString());
            }
            throw e;
        }
        // For each listener the order is onResponse, onComplete, then onFailure for a code of 400
        // or more.
        for (RequestListener l : listeners) {
            l.onResponse(0, url, body, code, connection);
            l.onComplete(0, url, body, null);
            if (code >= 400) {
                l.onFailure(0, url, body);
            }
        }
        return this;
    }

    private void sendAndRead(String data) throws IOException {
        if (data != null) {
            // null sends no body, but an empty string still turns output on and writes zero bytes.
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(data.getBytes(StandardCharsets.UTF_8));
            } finally {
                IoUtils.closeSilently(out);
            }
        }
        code = connection.getResponseCode();
        // A code of 400 or more is read from the error stream, which may be null and then leaves
        // body empty.
        InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (in != null) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            try {
                while ((n = in.read(b)) > 0) {
                    buf.write(b, 0, n);
                }
            } finally {
                IoUtils.closeSilently(in);
            }
            // Decoded as UTF-8 whatever charset the reply declares.
            body = buf.toString("UTF-8");
        }
    }

    public int code() {
        return code;
    }

    public String body() {
        return body;
    }
}
