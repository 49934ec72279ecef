package com.bririrex.app.ui.widget.seekbar;

import android.content.Context;
import android.widget.SeekBar;

/**
 * The seek bar of the video-crop screen, over the part of the video being cut out.
 */
public class TimeCropSeekBar extends SeekBar {

    public TimeCropSeekBar(Context context) {
        super(context);
    }
}
