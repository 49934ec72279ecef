/*
 * The content URI of the usage state rows, parsed once at class load.
 */
package com.bririrex.app.sdk.bz.statistic.dao;

import android.net.Uri;

/**
 * VYProvider's address of the usage states.
 */
public class StatisticStatusDao {
    public static final Uri CONTENT_URI = Uri.parse("content://com.example.apps.camera.c05/statisticstatus");
}
