/*
 * Parses one content URI once, when the class loads, and shares it as a constant.
 */
package com.bririrex.app.sdk.provider;

import android.net.Uri;

/**
 * A URI VYProvider accepts and does nothing with.
 */
public class NoopUris {
    public static final Uri NOOP_URI = Uri.parse("content://com.example.apps.camera.c05/noop");
}
