/*
 * Holds the minimum gap between two shares as a public, settable number of seconds.
 */
package com.bririrex.app.sdk.bz.onroad;

/**
 * Sharing to the square (on-road): the shortest time allowed between two shares.
 */
public class OnRoadShareService {
    /** Seconds; 0 until the square sets a limit. */
    public long shareSpan;

    public long getShareSpan() {
        return shareSpan;
    }
}
