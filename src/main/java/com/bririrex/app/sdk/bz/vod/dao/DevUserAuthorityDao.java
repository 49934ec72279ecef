/*
 * The content URI of the users' camera rights rows, parsed once at class load.
 */
package com.bririrex.app.sdk.bz.vod.dao;

import android.net.Uri;

/**
 * VYProvider's address of the users' rights on cameras.
 */
public class DevUserAuthorityDao {
    public static final Uri CONTENT_URI = Uri.parse("content://com.example.apps.camera.c05/DevUserAuthorityModel");
}
