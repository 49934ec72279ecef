/*
 * Drives one receive thread per start(). The subclass opens a Link, and the thread reads it into a
 * 64 KB buffer, feeding each chunk to the FrameDataHandler until the read ends or fails. The link
 * field tells a stop from a loss: stop() clears it before closing, so a thread that ends and still
 * finds its own link there reports onStreamLost. start needs init first, and stop(true) undoes
 * init.
 */
package com.bririrex.app.sdk.transport;

import com.bririrex.app.sdk.player.FrameDataHandler;
import com.bririrex.app.sdk.transport.exception.ConnectionException;
import com.bririrex.app.sdk.transport.model.ConnectionInfo;
import com.bririrex.app.sdk.utils.VLog;

import java.io.Closeable;
import java.io.IOException;

/**
 * A connection that receives the camera's live stream and passes its data to a FrameDataHandler.
 * start() opens the stream (the subclass's transport) and a thread that receives it until stop();
 * a stream that breaks off by itself is reported to the handler (onStreamLost).
 */
public abstract class StreamConnection {
    private static final String TAG = "StreamConnection";
    protected FrameDataHandler dataHandler;
    protected ConnectionInfo conInfo;
    protected boolean started;
    /** The open stream, null when stopped. */
    private Link link;

    /** An opened stream of a subclass's transport. */
    protected interface Link extends Closeable {
        /** Reads the next data into buf: its length, or -1 at the stream's end. */
        int read(byte[] buf) throws IOException;
    }

    public void setDataHandler(FrameDataHandler dataHandler) {
        this.dataHandler = dataHandler;
    }

    public void init(ConnectionInfo conInfo) {
        this.conInfo = conInfo;
    }

    public ConnectionInfo getConInfo() {
        return conInfo;
    }

    /** Opens the stream at the camera's address and port; throws when it cannot be had. */
    protected abstract Link open(String ipAddr, int port) throws ConnectionException;

    public void start() throws ConnectionException {
        if (conInfo == null) {
            throw new ConnectionException("not initialised");
        }
        // Opened outside the lock because it may block on the network; a failure throws before any
        // state changes.
        final Link opened = open(conInfo.ipAddr, conInfo.port);
        // Captured now, so setDataHandler after start affects only the next start.
        final FrameDataHandler handler = dataHandler;
        synchronized (this) {
            link = opened;
            started = true;
        }
        new Thread("stream_receive") {
            @Override
            public void run() {
                receive(opened, handler);
            }
        }.start();
    }

    private void receive(Link opened, FrameDataHandler handler) {
        byte[] buf = new byte[64 * 1024];
        try {
            // A read of 0 bytes passes an empty chunk. The loop ends at -1 or at an IOException,
            // such as a read timeout or the socket closed by stop.
            for (int n; (n = opened.read(buf)) >= 0; ) {
                if (handler != null) {
                    handler.onData(buf, 0, n);
                }
            }
        } catch (IOException e) {
            VLog.v(TAG, "stream ended: " + e);
        }
        boolean lost;
        synchronized (this) {
            // The link is still this one only if neither stop nor a later start has replaced it,
            // so nobody asked for the end.
            lost = link == opened;
            if (lost) {
                link = null;
                started = false;
            }
        }
        close(opened);
        if (lost && handler != null) {
            handler.onStreamLost();
        }
    }

    /** Stops receiving; release also forgets the address. */
    public void stop(boolean release) throws ConnectionException {
        Link opened;
        synchronized (this) {
            opened = link;
            link = null;
            started = false;
        }
        if (opened != null) {
            // Closing the link makes the thread's blocked read fail; since link is already null,
            // that thread ends without onStreamLost.
            close(opened);
        }
        if (release) {
            // start then throws until init is called again.
            conInfo = null;
        }
    }

    private static void close(Link opened) {
        try {
            opened.close();
        } catch (IOException e) {
        }
    }
}
