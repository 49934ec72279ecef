/*
 * Names the counted share actions; EventStatistic.addCount counts each under its constant name, so
 * renaming a constant starts a new counter.
 */
package com.bririrex.app.sdk.bz.statistic.model;

/**
 * The counted user actions.
 */
public class StatisticConstant {

    /** Share entries tapped, before the share itself: to the square (on-road), WeChat, QQ, Weibo, other apps. */
    public enum STATISTIC_COUNT_INFO {
        MAIN_FUNCTION_SHARE_ONROAD_BEFORE,
        MAIN_FUNCTION_SHARE_WECHAT_BEFORE,
        MAIN_FUNCTION_SHARE_QQ_BEFORE,
        MAIN_FUNCTION_SHARE_WEIBO_BEFORE,
        MAIN_FUNCTION_SHARE_OTHER_BEFORE
    }
}
