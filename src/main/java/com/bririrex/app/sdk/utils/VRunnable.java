/*
 * Base for named background jobs, where run's try/finally always pairs the work with a cleanup
 * step.
 */
package com.bririrex.app.sdk.utils;

/**
 * A named piece of background work: vrun does the work, then onEnd runs on the same thread.
 */
public abstract class VRunnable implements Runnable {
    private final String threadName;

    public VRunnable(String threadName) {
        this.threadName = threadName;
    }

    public abstract void vrun();

    /** Runs after vrun, even when it threw. */
    protected void onEnd() {
    }

    @Override
    public final void run() {
        try {
            vrun();
        } finally {
            onEnd();
        }
    }

    /** Runs this on a new thread named after it. */
    public void start() {
        // Each call makes a new thread, so calling start twice runs the work twice at once.
        new Thread(this, threadName).start();
    }
}
