/*
 * Keeps an in-memory count per action name, logging each new total; counts last only as long as
 * this object.
 */
package com.bririrex.app.sdk.bz.statistic;

import com.bririrex.app.sdk.bz.statistic.model.StatisticCountInfo;
import com.bririrex.app.sdk.utils.VLog;

import java.util.HashMap;

/**
 * Counts the user's actions by name while the app runs: named events and counted actions alike.
 */
public class EventStatistic {
    private final HashMap<String, Integer> counts = new HashMap<>();

    public synchronized void onEvent(String event) {
        Integer n = counts.get(event);
        counts.put(event, n == null ? 1 : n + 1);
        VLog.v("EventStatistic", event + " " + counts.get(event));
    }

    public void addCount(StatisticCountInfo info) {
        // Counts under the enum constant's name, sharing a counter with any named event of that
        // same name.
        onEvent(info.type.name());
    }
}
