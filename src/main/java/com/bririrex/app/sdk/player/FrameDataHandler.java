/*
 * Buffers the arriving bytes, finds start codes in them and cuts the buffer at each one. The
 * decoder therefore gets one complete NAL unit at a time, with its leading start code. Both
 * methods are synchronized and share buf, len, synced and scanFrom.
 */
package com.bririrex.app.sdk.player;

import com.bririrex.app.sdk.utils.decoder.AbsH264Decoder;

import java.util.Arrays;

/**
 * Takes the live stream's data from a StreamConnection and hands whole frames to the decoder.
 * The stream is H.264 in Annex-B form: each frame (NAL unit) begins with a start code, 00 00 01
 * or 00 00 00 01, and ends where the next one begins. Data before the first start code is
 * dropped (a stream joined midway).
 */
public class FrameDataHandler {
    public final AbsH264Decoder decoder;
    private byte[] buf = new byte[64 * 1024];
    private int len;
    /** Whether buf begins with a start code. */
    private boolean synced;
    /** Where the search for the next start code goes on. */
    private int scanFrom;

    public FrameDataHandler(AbsH264Decoder decoder) {
        this.decoder = decoder;
    }

    /** More of the stream has arrived. */
    public synchronized void onData(byte[] data, int off, int count) {
        if (len + count > buf.length) {
            // Grows by at least doubling, so a frame larger than the buffer still fits whole.
            buf = Arrays.copyOf(buf, Math.max(buf.length * 2, len + count));
        }
        System.arraycopy(data, off, buf, len, count);
        len += count;
        // Example: unsynced input 05 00 00 01 65 AA 00 00 01 41 drops 05 and syncs on the first
        // code. It hands 00 00 01 65 AA to the decoder at the second code and keeps 00 00 01 41
        // waiting for the next one.
        for (int i = scanFrom; i + 2 < len; i++) {
            if (buf[i] == 0 && buf[i + 1] == 0 && buf[i + 2] == 1) {
                // A zero just before 00 00 01 makes it the 4-byte code, and the frame is cut
                // before that zero.
                int start = i > 0 && buf[i - 1] == 0 ? i - 1 : i;
                if (synced) {
                    decoder.putFrame(Arrays.copyOf(buf, start));
                }
                System.arraycopy(buf, start, buf, 0, len - start);
                len -= start;
                // Moves i to the shifted code's last byte (index 2 or 3), so the scan resumes
                // right after it and never matches the code it just synced on.
                i -= start - 2;
                synced = true;
            }
        }
        if (!synced && len > 3) {
            // Keeps the last 3 bytes, which may hold the front of a start code split across two
            // calls.
            System.arraycopy(buf, len - 3, buf, 0, 3);
            len = 3;
        }
        // Resumes at len - 2, the first position the loop could not test for lack of bytes; once
        // synced it never goes below 3, so the leading code is not matched again.
        scanFrom = Math.max(synced ? 3 : 0, len - 2);
    }

    /**
     * The stream broke off (not stopped by the player): the last frame is handed on and the
     * decoder ends with a failure.
     */
    public synchronized void onStreamLost() {
        if (synced && len > 4) {
            decoder.putFrame(Arrays.copyOf(buf, len));
        }
        // Reset before decodeEnd so the handler is ready for a new stream.
        len = 0;
        synced = false;
        scanFrom = 0;
        decoder.decodeEnd(1);
    }
}
