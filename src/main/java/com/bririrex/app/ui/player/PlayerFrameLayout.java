/*
 * Once inflated from XML, this frame keeps its PlayerView child in playerView. The nested
 * PlayerView tells whether any overlay menu is up by checking the visibility of its children after
 * the first one. playerView stays null for a frame built in code or inflated without such a child.
 */
package com.bririrex.app.ui.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The frame of a player screen around the view the video is shown in.
 */
public class PlayerFrameLayout extends FrameLayout {
    public PlayerView playerView;

    public PlayerFrameLayout(Context context) {
        super(context);
    }

    public PlayerFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The PlayerView of a layout is its child of that class. */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The loop does not stop at a match, so if several children are PlayerViews, the last one
        // is kept.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof PlayerView) {
                playerView = (PlayerView) getChildAt(i);
            }
        }
    }

    /**
     * The video's view: its first child shows the video, any later child is a menu over it.
     */
    public static class PlayerView extends FrameLayout {
        /** The video fills the screen instead of keeping its aspect. */
        public boolean fitToScreen;

        public PlayerView(Context context) {
            super(context);
        }

        public PlayerView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public boolean isMenuShowing() {
            // Starting at 1 skips the video child. Only VISIBLE counts as showing; INVISIBLE and
            // GONE both count as closed, and one child or none gives false.
            for (int i = 1; i < getChildCount(); i++) {
                if (getChildAt(i).getVisibility() == View.VISIBLE) {
                    return true;
                }
            }
            return false;
        }
    }
}
