// Stand-in for the camera SDK's native decoding thread (see AbsH264Decoder): it hands the
// decoder's queued frames to it one by one until stopDecode().
package com.bririrex.app.sdk.utils.decoder;

/**
 * Runs a decoder until stopDecode(), then ends it normally (decodeEnd(0)).
 */
public class DecoderThread extends Thread {
    private final AbsH264Decoder decoder;
    private volatile boolean running = true;

    public DecoderThread(String name, AbsH264Decoder decoder) {
        super(name);
        this.decoder = decoder;
    }

    @Override
    public void run() {
        try {
            while (running) {
                decoder.decodeNext(100);
            }
        } catch (InterruptedException e) {
        }
        decoder.decodeEnd(0);
    }

    /** Stops decoding; returns once the decoder has ended (unless called from this thread). */
    public void stopDecode() {
        running = false;
        interrupt();
        if (currentThread() != this) {
            try {
                join(1000);
            } catch (InterruptedException e) {
            }
        }
    }
}
