/*
 * Wraps one action constant, fixed at construction, for EventStatistic.addCount.
 */
package com.bririrex.app.sdk.bz.statistic.model;

/**
 * One counted action.
 */
public class StatisticCountInfo {
    public final StatisticConstant.STATISTIC_COUNT_INFO type;

    public StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO type) {
        this.type = type;
    }
}
