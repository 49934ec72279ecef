/*
 * Static tap throttle with one shared last-accepted time. A tap is accepted only when 500 ms or
 * more have passed on the elapsed-realtime clock.
 */
package com.selvonia.app.utils;

import android.os.SystemClock;

/**
 * Guard against repeated taps.
 */
public class ClickUtils {

    private static final long MIN_CLICK_DELAY_TIME = 500;
    /**
     * Starting at -500 lets the very first tap through, even right after boot when elapsedRealtime
     * is small.
     */
    private static long lastClickTime = -MIN_CLICK_DELAY_TIME;

    /** True when the click is allowed: at least MIN_CLICK_DELAY_TIME ms since the last allowed one. */
    public static boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime >= MIN_CLICK_DELAY_TIME) {
            lastClickTime = now;
            return true;
        }
        return false;
    }
}
