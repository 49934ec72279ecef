/*
 * Holds the content URI for the boot screen rows of the provider.
 */
package com.bririrex.app.sdk.bz.bootscreen.dao;

import android.net.Uri;

/**
 * VYProvider's address of the app's boot screens.
 */
public class BootScreenDao {
    public static final Uri CONTENT_URI = Uri.parse("content://com.example.apps.camera.c05/appbootscreen");
}
