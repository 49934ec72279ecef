/*
 * Downloads one file in parallel. It probes the length with HEAD, sizes the local file, then
 * splits it into equal byte ranges with one worker thread each. The workers share a progress
 * counter, a failure slot and a stop flag guarded by one lock. start joins them all and reports a
 * single outcome.
 */
package com.bririrex.app.sdk.net.download.multi;

import com.bririrex.app.sdk.net.callback.DownloadCallback;
import com.bririrex.app.sdk.net.download.HttpDownloader;
import com.bririrex.app.sdk.net.error.DownloadError;
import com.bririrex.app.sdk.utils.IoUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Fetches a file in parts over several connections at once (HTTP Range), each part written at its
 * place in the file. A server that gives no length gets one plain download.
 */
public class MultiDownloader {
    private static final int TIMEOUT = 15000;

    private final String url;
    private final File dst;
    private final int threads;

    public MultiDownloader(String url, File dst, int threads) {
        this.url = url;
        this.dst = dst;
        // Values below 1 are raised to 1, which always takes the plain path below.
        this.threads = Math.max(1, threads);
    }

    /** Blocks until the file is in, stopped or failed; the callback as for HttpDownloader. */
    public void start(final DownloadCallback cb) {
        long total;
        try {
            HttpURLConnection head = HttpDownloader.open(url, 0, -1, TIMEOUT);
            head.setRequestMethod("HEAD");
            // Any status but 200, or no length, leaves total at or below 0 and falls back to a
            // plain download. An IOException here is reported and ends start.
            total = head.getResponseCode() == HttpURLConnection.HTTP_OK ? head.getContentLengthLong() : -1;
            head.disconnect();
        } catch (IOException e) {
            cb.onError(new DownloadError(e));
            return;
        }
        if (total <= 0 || threads == 1) {
            // A fresh HttpDownloader has threadCount 1, so this does not come back here. It
            // fetches the whole file without resume.
            new HttpDownloader().download(url, dst, cb, false);
            return;
        }
        cb.onStart(url);
        cb.onStart(total);
        final AtomicLong done = new AtomicLong();
        final IOException[] failure = new IOException[1];
        final boolean[] stopped = new boolean[1];
        Thread[] workers = new Thread[threads];
        // Ceiling division: total 10 with 3 threads gives parts of 4, that is ranges 0-3, 4-7 and
        // 8-9.
        long part = (total + threads - 1) / threads;
        File dir = dst.getAbsoluteFile().getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        try (RandomAccessFile file = new RandomAccessFile(dst, "rw")) {
            // Sizing the file first lets each worker seek to its offset and write out of order.
            file.setLength(total);
        } catch (IOException e) {
            cb.onError(new DownloadError(e));
            return;
        }
        for (int i = 0; i < threads; i++) {
            final long from = i * part;
            final long to = Math.min(total, from + part) - 1;
            workers[i] = new Thread("multi_download_" + i) {
                @Override
                public void run() {
                    InputStream in = null;
                    // Each worker opens its own RandomAccessFile, so their file pointers do not
                    // interfere.
                    try (RandomAccessFile file = new RandomAccessFile(dst, "rw")) {
                        HttpURLConnection conn = HttpDownloader.open(url, from, to, TIMEOUT);
                        // Only 206 is accepted: a 200 would carry the whole file, which, written
                        // at from, would land in the wrong place.
                        if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                            throw new IOException("HTTP " + conn.getResponseCode() + " for a part of " + url);
                        }
                        in = conn.getInputStream();
                        file.seek(from);
                        byte[] buf = new byte[16 * 1024];
                        int n;
                        while ((n = in.read(buf)) != -1) {
                            // One lock serialises the writes and the progress calls, so onProgress
                            // never runs on two threads at once and sees a rising total. Once any
                            // worker sets stopped, the others quit at their next read.
                            synchronized (stopped) {
                                if (stopped[0] || cb.isCancelled()) {
                                    stopped[0] = true;
                                    return;
                                }
                                file.write(buf, 0, n);
                                cb.onProgress(done.addAndGet(n));
                            }
                        }
                    } catch (IOException e) {
                        synchronized (stopped) {
                            // Only the last failure is kept. Setting stopped makes the other
                            // workers end early.
                            failure[0] = e;
                            stopped[0] = true;
                        }
                    } finally {
                        IoUtils.closeSilently(in);
                    }
                }
            };
            workers[i].start();
        }
        for (Thread t : workers) {
            try {
                t.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller.
                Thread.currentThread().interrupt();
            }
        }
        // Read after join, so every worker's writes to failure and stopped are visible. A failure
        // is reported in place of a cancel.
        if (failure[0] != null) {
            cb.onError(new DownloadError(failure[0]));
        } else if (stopped[0]) {
            cb.onStop("cancelled at " + done.get() + " bytes");
        } else {
            cb.onFinish(dst.getAbsolutePath());
        }
    }
}
