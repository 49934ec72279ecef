/*
 * A SeekBar that holds a range: the progress is the range start and the secondary progress its
 * end, both in the bar's max units. setRange resets it to the whole length. onTouchEvent maps each
 * touch x to a value and moves whichever end was nearer when the finger went down, always keeping
 * start ≤ end.
 */
package com.bririrex.app.ui.widget.seekbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * The seek bar of the video-crop screen, over the part of the video being cut out: the progress is
 * the part's start and the secondary progress its end, in ms. A touch moves the nearer of the two.
 */
public class TimeCropSeekBar extends SeekBar {
    /**
     * Chosen once per gesture, at ACTION_DOWN, so a drag keeps moving the same end even after it
     * reaches the other.
     */
    private boolean movingEnd;

    public TimeCropSeekBar(Context context) {
        super(context);
    }

    public TimeCropSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** A video of this length (ms), all of it picked. */
    public void setRange(int duration) {
        setMax(duration);
        setProgress(0);
        setSecondaryProgress(duration);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int x = Math.max(0, Math.min(width, (int) event.getX() - getPaddingLeft()));
        // Scales the clamped x to 0..max using long arithmetic, and a zero width counts as 1; e.g.
        // max 60000, width 600 and x 150 give 15000.
        int value = (int) ((long) getMax() * x / Math.max(1, width));
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Equal distances leave movingEnd false, so a tie moves the start.
            movingEnd = Math.abs(value - getSecondaryProgress()) < Math.abs(value - getProgress());
        }
        if (movingEnd) {
            // Clamping to the other end keeps start ≤ end; e.g. dragging the end to 3000 while the
            // start is 5000 leaves the end at 5000.
            setSecondaryProgress(Math.max(value, getProgress()));
        } else {
            setProgress(Math.min(value, getSecondaryProgress()));
        }
        return true;
    }
}
