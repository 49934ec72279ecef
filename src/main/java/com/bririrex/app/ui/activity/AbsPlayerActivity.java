/*
 * Adds player-screen hooks to the action-bar base: an end-of-playback callback that does nothing
 * by default, and orientation locking.
 */
package com.bririrex.app.ui.activity;

import android.content.pm.ActivityInfo;

/**
 * Base of the SDK's player screens.
 */
public abstract class AbsPlayerActivity extends AbsActionbarActivity {

    /** The media played to its end (code 0) or stopped with code; the screen decides what follows. */
    public void playEnd(int code, Object arg) {
    }

    /**
     * enable gives the rotation back to the sensor; otherwise the screen is held in landscape
     * (auto) or portrait.
     */
    public void enableAutoRotate(boolean enable, boolean auto) {
        // For example, enable false with auto true pins sensor-driven landscape, and enable false
        // with auto false pins portrait; auto is ignored when enable is true.
        if (enable) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            setRequestedOrientation(auto ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
}
