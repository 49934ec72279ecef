/*
 * Sets the colour of an activity window's status bar.
 */
package com.bririrex.app.ui.util.screen;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

/**
 * 状态栏
 */
public class StatusBarUtils {

    /** Paints the status bar in the given colour (API 21 and above). */
    public static void setStatusBarColor(Activity act, int color) {
        Window window = act.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Translucent status must be cleared and system bar backgrounds enabled, or the colour set
        // below has no visible effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }
}
