/*
 * Static state for one floating window: window manager, context, content view, visibility flag, a
 * position starting at x 0 and y -47, and a dragging flag. The class declares only these fields,
 * so the state is shared process-wide.
 */
package com.bririrex.app.ui.util;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

public class FloatWindowHolder {

    private static List<Integer> mFloatViews = new ArrayList<>();
    private static WindowManager wm;
    private static Context mContext;
    private static View mContentView;
    public static Boolean show = false;
    private static int x = 0;
    private static int y = -47;
    private static boolean dragging = false;

}
