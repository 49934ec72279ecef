/*
 * Clears only the internal cache through CleanDataUtils.deleteContents, so the cache directory
 * itself remains.
 */
package com.selvonia.app.utils;

import android.content.Context;

public class DataCleanManager {

    /** Deletes everything in the app's internal cache dir. */
    public static void cleanInternalCache(Context context) {
        CleanDataUtils.deleteContents(context.getCacheDir());
    }
}
