/*
 * Picks a storage root from Environment's mount state at the moment of the call. The answer can
 * differ between calls if storage is mounted or removed in between.
 */
package com.selvonia.app.utils;

import android.content.Context;
import android.os.Environment;

public class SDPathUtils {

    /** Root of the external storage, or the app's files dir when no storage is mounted. */
    @SuppressWarnings("deprecation")
    public static String getSDPath(Context context) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return context.getFilesDir().getAbsolutePath();
    }
}
