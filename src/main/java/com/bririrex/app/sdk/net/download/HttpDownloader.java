/*
 * Downloads one URL into a local file on the calling thread and reports through a
 * DownloadCallback. With threadCount above 1 the work goes to MultiDownloader. Otherwise a single
 * GET is read in 16 KB chunks, and may resume from the file's current length. open builds the
 * ranged connections both classes use.
 */
package com.bririrex.app.sdk.net.download;

import com.bririrex.app.sdk.net.callback.DownloadCallback;
import com.bririrex.app.sdk.net.download.multi.MultiDownloader;
import com.bririrex.app.sdk.net.error.DownloadError;
import com.bririrex.app.sdk.utils.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a file over HTTP into a local file. A name that is not a URL is taken under baseUrl (a
 * camera serves its files at http://address/). The callback may be null; nothing is thrown, a failure
 * goes to onError.
 */
public class HttpDownloader {
    private static final int DEFAULT_TIMEOUT = 15000;

    /**
     * Prepended without adding a slash to any name that is not a full URL. The empty default means
     * names must be full URLs.
     */
    private final String baseUrl;
    /** Above 1, the file is fetched in that many parts at once (MultiDownloader). */
    public int threadCount = 1;

    public HttpDownloader() {
        this("");
    }

    public HttpDownloader(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /** resume: a partial dst is continued with a Range request instead of fetched again. */
    public void download(String name, File dst, DownloadCallback callback, boolean resume) {
        download(name, dst, callback, resume, DEFAULT_TIMEOUT);
    }

    public void download(String name, File dst, DownloadCallback callback, int timeoutMs) {
        download(name, dst, callback, false, timeoutMs);
    }

    private void download(String name, File dst, DownloadCallback callback, boolean resume, int timeoutMs) {
        DownloadCallback cb = callback != null ? callback : new DownloadCallback() {
        };
        String url = name.startsWith("http://") || name.startsWith("https://") ? name : baseUrl + name;
        if (threadCount > 1) {
            // On this path resume and timeoutMs do not apply: MultiDownloader starts from byte 0
            // with its own 15 s timeout.
            new MultiDownloader(url, dst, threadCount).start(cb);
            return;
        }
        // For example, with resume and 1000 bytes already on disk, the request asks for
        // bytes=1000-. Without resume, or with no file, the whole file is fetched.
        long from = resume && dst.exists() ? dst.length() : 0;
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            conn = open(url, from, -1, timeoutMs);
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                cb.onError(new DownloadError("HTTP " + code + " for " + url));
                return;
            }
            if (code == HttpURLConnection.HTTP_OK) {
                // A 200 means the server ignored the Range and is sending the whole file. The
                // count then restarts at 0 and the file is overwritten, not appended to.
                from = 0;
            }
            cb.onStart(url);
            // Total = bytes already held + bytes to come, e.g. 1000 + 4000 = 5000.
            // getContentLengthLong gives -1 when the server sends no length.
            cb.onStart(from + conn.getContentLengthLong());
            File dir = dst.getAbsoluteFile().getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            in = conn.getInputStream();
            out = new FileOutputStream(dst, from > 0);
            byte[] buf = new byte[16 * 1024];
            long done = from;
            int n;
            while ((n = in.read(buf)) != -1) {
                // Checked after each read and before writing, so the chunk just read is dropped
                // and the partial file stays for a later resume.
                if (cb.isCancelled()) {
                    cb.onStop("cancelled at " + done + " bytes");
                    return;
                }
                out.write(buf, 0, n);
                done += n;
                cb.onProgress(done);
            }
            // Closed before onFinish so every byte is on disk when the callback reads the file.
            out.close();
            cb.onFinish(dst.getAbsolutePath());
        } catch (IOException e) {
            cb.onError(new DownloadError(e));
        } finally {
            IoUtils.closeSilently(in);
            IoUtils.closeSilently(out);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** A GET of bytes from..to (to -1: to the end; from 0 and to -1: the whole file). */
    public static HttpURLConnection open(String url, long from, long to, int timeoutMs) throws IOException {
        // Only configures the connection; it connects at getResponseCode, so callers may still
        // change the method, as MultiDownloader does with HEAD.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(timeoutMs);
        conn.setReadTimeout(timeoutMs);
        // to is inclusive: from 0, to 499 gives bytes=0-499, and from 1000, to -1 gives
        // bytes=1000-.
        if (from > 0 || to >= 0) {
            conn.setRequestProperty("Range", "bytes=" + from + "-" + (to >= 0 ? String.valueOf(to) : ""));
        }
        return conn;
    }
}
