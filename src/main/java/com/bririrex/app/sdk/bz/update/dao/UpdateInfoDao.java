/*
 * The content URI of the offered upgrade rows, parsed once at class load.
 */
package com.bririrex.app.sdk.bz.update.dao;

import android.net.Uri;

/**
 * VYProvider's address of the upgrades offered.
 */
public class UpdateInfoDao {
    public static final Uri CONTENT_URI = Uri.parse("content://com.example.apps.camera.c05/vupdateinfo");
}
