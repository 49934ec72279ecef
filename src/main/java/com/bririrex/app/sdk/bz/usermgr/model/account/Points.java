/*
 * Plain holder of the user's point totals and weekly rank.
 */
package com.bririrex.app.sdk.bz.usermgr.model.account;

/**
 * The user's points and this week's ranking.
 */
public class Points {
    public long id;
    public int totalPoints, lastSyncPoints, lastWeekPoints, curWeekPoints, curWeekSort;
}
