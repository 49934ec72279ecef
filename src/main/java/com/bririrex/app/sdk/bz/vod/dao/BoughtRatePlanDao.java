/*
 * The content URI of the bought data plan rows, parsed once at class load.
 */
package com.bririrex.app.sdk.bz.vod.dao;

import android.net.Uri;

/**
 * VYProvider's address of the data plans bought.
 */
public class BoughtRatePlanDao {
    public static final Uri CONTENT_URI = Uri.parse("content://com.example.apps.camera.c05/BoughtRatePlan");
}
