/*
 * Holds the content URI for the settings rows of the provider.
 */
package com.bririrex.app.sdk.bz.config.dao;

import android.net.Uri;

/**
 * VYProvider's address of the SDK's settings.
 */
public class ConfigDao {
    public static final Uri CONTENT_URI = Uri.parse("content://com.example.apps.camera.c05/vconfig");
}
