/*
 * Reads the phone's battery charge and charging state from the system BatteryManager and hands
 * them back as an immutable BatteryState snapshot, made fresh on each call.
 */
package com.bririrex.app.sdk.bz.network;

import android.content.Context;
import android.os.BatteryManager;

/**
 * The phone's own state the SDK shows: its battery.
 */
public class PhoneMonitor {
    private final Context context;

    public PhoneMonitor(Context context) {
        this.context = context;
    }

    /**
     * Asks the system service on every call, so each result is current; without the service the
     * snapshot is 0 and not charging.
     */
    public BatteryState getBatteryState() {
        BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        if (bm == null) {
            return new BatteryState(0, false);
        }
        return new BatteryState(bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY), bm.isCharging());
    }

    public static class BatteryState {
        private final int level;
        private final boolean charging;

        public BatteryState(int level, boolean charging) {
            this.level = level;
            this.charging = charging;
        }

        /** Percent, 0 to 100. */
        public int getLevel() {
            return level;
        }

        public boolean isCharging() {
            return charging;
        }
    }
}
