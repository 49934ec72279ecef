/*
 * The content URI of the track point rows, parsed once at class load.
 */
package com.bririrex.app.sdk.bz.paiyouq.dao;

import android.net.Uri;

/**
 * VYProvider's address of the points of the user's tracks.
 */
public class TrackPointDao {
    public static final Uri CONTENT_URI = Uri.parse("content://com.example.apps.camera.c05/trackpoint");
}
