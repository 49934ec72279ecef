/*
 * Adds one step to the player contract, a hook for moving from one file of a recording to the
 * next; construction is BasePlayer's.
 */
package com.bririrex.app.sdk.player;

import android.content.Context;
import android.view.SurfaceView;

/**
 * A player that plays a recording made of several files one after the other.
 */
public abstract class SegmentPlayer extends BasePlayer {

    public SegmentPlayer(SurfaceView surfaceView, Context context) {
        super(surfaceView, context);
    }

    /** The current file has ended (or failed): go on with the next one. */
    public abstract void singleFilePlayEnd();
}
