/*
 * Holds the content URI of the provider's album table, parsed once at class load.
 */
package com.bririrex.app.sdk.bz.album.dao;

import android.net.Uri;

/**
 * VYProvider's address of the albums.
 */
public class AlbumDao {
    public static final Uri CONTENT_URI = Uri.parse("content://com.example.apps.camera.c05/valbum");
}
