/*
 * The content URI of the usage count rows, parsed once at class load.
 */
package com.bririrex.app.sdk.bz.statistic.dao;

import android.net.Uri;

/**
 * VYProvider's address of the usage counts.
 */
public class StatisticCountDao {
    public static final Uri CONTENT_URI = Uri.parse("content://com.example.apps.camera.c05/statisticcount");
}
