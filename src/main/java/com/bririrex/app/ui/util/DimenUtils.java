/*
 * Converts dp to px and reads the status and navigation bar sizes by name from the platform's own
 * "android" dimen resources, giving 0 when a resource is not found. getDisplayMetrics gives the
 * real display size through the WindowManager, and falls back to the resources' metrics when there
 * is none.
 */
package com.bririrex.app.ui.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Sizes of the screen and its system bars.
 */
public class DimenUtils {

    public static int dip2px(Context context, float dp) {
        // Rounds to the nearest pixel: density 1.5 and 3 dp give 4.5, which rounds to 5 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** The status bar's height in px; when the system names none, 24 dp with fallback, else 0. */
    public static int getStatusBarHeight(Context context, boolean fallback) {
        int height = systemDimen(context, "status_bar_height");
        // Example: with no status_bar_height on a density 2.0 device, the result is 48 px with
        // fallback and 0 without.
        return height > 0 || !fallback ? height : dip2px(context, 24);
    }

    /** The navigation bar's width in landscape, px; 0 with onlyIfShown when the device shows none. */
    public static int getNavigationBarWidth(Context context, boolean onlyIfShown) {
        Resources res = context.getResources();
        int shown = res.getIdentifier("config_showNavigationBar", "bool", "android");
        // If the platform has no config_showNavigationBar, the bar counts as shown and its width
        // is returned.
        if (onlyIfShown && shown != 0 && !res.getBoolean(shown)) {
            return 0;
        }
        return systemDimen(context, "navigation_bar_width");
    }

    /** The whole display's size, system bars included. */
    public static DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            // With no WindowManager, the app's resource metrics are copied in.
            dm.setTo(context.getResources().getDisplayMetrics());
        } else {
            wm.getDefaultDisplay().getRealMetrics(dm);
        }
        return dm;
    }

    private static int systemDimen(Context context, String name) {
        Resources res = context.getResources();
        int id = res.getIdentifier(name, "dimen", "android");
        // getIdentifier gives 0 for an unknown name, so such a name yields 0 instead of throwing.
        return id == 0 ? 0 : res.getDimensionPixelSize(id);
    }
}
