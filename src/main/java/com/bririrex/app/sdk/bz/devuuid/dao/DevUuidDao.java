/*
 * Holds the content URI for the camera uuid rows of the provider.
 */
package com.bririrex.app.sdk.bz.devuuid.dao;

import android.net.Uri;

/**
 * VYProvider's address of the cameras' uuids.
 */
public class DevUuidDao {
    public static final Uri CONTENT_URI = Uri.parse("content://com.example.apps.camera.c05/devuuid");
}
