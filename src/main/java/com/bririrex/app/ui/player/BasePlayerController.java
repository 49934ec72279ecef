/*
 * Holds the activity, player and root view of a player screen. It keeps one flag, controlsShowing,
 * in step with what subclasses show or hide through onVisibilityChange. Taps on the root flip
 * between showControls and hideControls. onDestroy destroys the player, so releasing the player is
 * this controller's job.
 */
package com.bririrex.app.ui.player;

import android.app.Activity;
import android.view.View;

import com.bririrex.app.sdk.invoke.InvokeCallback;
import com.bririrex.app.sdk.player.BasePlayer;
import com.bririrex.app.ui.activity.AbsActionbarActivity;

/**
 * The controls of a player screen over a player: the views are found in bindViews on the screen's
 * root view, and a tap on the root shows or hides the controls.
 */
public abstract class BasePlayerController {
    protected Activity activity;
    protected BasePlayer player;
    protected View contentView;
    /**
     * Starts true: the controls count as shown before any call, so the first tap hides them.
     */
    private boolean controlsShowing = true;

    public BasePlayerController(AbsActionbarActivity act, BasePlayer player, View root) {
        this.activity = act;
        this.player = player;
        this.contentView = root;
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controlsShowing) {
                    // A tap passes clearHeader as false.
                    hideControls(false);
                } else {
                    showControls();
                }
            }
        });
        // Called from this constructor, so a subclass's field initialisers and constructor body
        // have not run yet when its bindViews runs.
        bindViews(root);
    }

    protected abstract void bindViews(View rootView);

    /** The controls were shown (true) or hidden; the subclass shows or hides its views. */
    public abstract void onVisibilityChange(boolean visible);

    public boolean isControlsShowing() {
        return controlsShowing;
    }

    /** Whether the controls hide by themselves after a while without a touch. */
    public boolean isAutoHideEnabled() {
        return true;
    }

    public void showControls() {
        // The flag is set before the callback, so isControlsShowing already gives the new state
        // inside onVisibilityChange.
        controlsShowing = true;
        onVisibilityChange(true);
    }

    /** Hides the controls; clearHeader also takes the title bar away. */
    public void hideControls(boolean clearHeader) {
        controlsShowing = false;
        onVisibilityChange(false);
    }

    /**
     * Whether the screen may close now (true). A controller that must ask first returns false and
     * calls callback with Boolean true once the screen may close.
     */
    public boolean confirmExit(boolean ask, InvokeCallback callback) {
        // The base class never asks, so callback goes unused and the screen may close at once.
        return true;
    }

    public void onResume() {
    }

    /** The screen is closing: the player is released. */
    public void onDestroy() {
        if (player != null) {
            player.destroy();
        }
    }
}
