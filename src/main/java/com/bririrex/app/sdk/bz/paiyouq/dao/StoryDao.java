/*
 * The content URI of the story rows, parsed once at class load.
 */
package com.bririrex.app.sdk.bz.paiyouq.dao;

import android.net.Uri;

/**
 * VYProvider's address of the user's stories.
 */
public class StoryDao {
    public static final Uri CONTENT_URI = Uri.parse("content://com.example.apps.camera.c05/story");
}
