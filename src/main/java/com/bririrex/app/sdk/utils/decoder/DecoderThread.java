package com.bririrex.app.sdk.utils.decoder;

/**
 * Runs a decoder until stopDecode(), then ends it normally (decodeEnd(0)).
 * Stand-in: with no frames to decode, the thread only waits for the stop.
 */
public class DecoderThread extends Thread {
    private final AbsH264Decoder decoder;
    private boolean running = true;

    public DecoderThread(String name, AbsH264Decoder decoder) {
        super(name);
        this.decoder = decoder;
    }

    @Override
    public void run() {
        synchronized (this) {
            while (running) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        decoder.decodeEnd(0);
    }

    public synchronized void stopDecode() {
        running = false;
        notifyAll();
    }
}
