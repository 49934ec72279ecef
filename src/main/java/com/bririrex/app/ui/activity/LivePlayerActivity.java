/*
 * Builds the live view in onCreate: picks the camera, creates the player through newPlayer, wraps
 * it in a LiveController, and starts it with streamUrl and playMode. Those three methods are the
 * hooks a subclass overrides to play another source on the same screen. Touches on the root view
 * go to a GestureDetector that turns vertical swipes into volume or brightness steps; back goes
 * through the controller's exit confirmation, and onDestroy unregisters the event handler before
 * releasing the controller.
 */
package com.bririrex.app.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

import com.bririrex.app.sdk.SdkContext;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.invoke.InvokeCallback;
import com.bririrex.app.sdk.network.wifi.PathConfig;
import com.bririrex.app.sdk.player.BasePlayer;
import com.bririrex.app.sdk.player.PlayerConfig;
import com.bririrex.app.sdk.player.TcpDirectMediaPlayer;
import com.bririrex.app.ui.player.PlayerController;
import com.bririrex.app.ui.player.PlayerFrameLayout;
import com.bririrex.app.ui.util.ToastUtils;
import com.cam.selvonia_app.R;

import org.videolan.libvlc.EventHandler;

/**
 * The camera's live view (extras extra_uuid, extra_bssid, is_from_device_search): the connected
 * camera's live stream (the camera with this BSSID, else the device manager's current one) at its
 * address, over TCP or UDP on the stream ports (VPlayerConst), under PlayerController's controls.
 * A vertical swipe changes the volume (right half) or the brightness (left half).
 */
public class LivePlayerActivity extends AbsPlayerActivity {
    /** The player's first picture: the stream plays. */
    private static final int EVENT_FIRST_FRAME = 0;
    /**
     * Message code sent back to the controller's eventHandler when the first frame arrives.
     */
    private static final int EVENT_PLAYING = 260;
    private PlayerController controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_player);
        // Starts from the current device; a stored device with the intent's BSSID and a known
        // address replaces it, and the last such match wins.
        CameraDevice camera = SdkContext.getInstance().deviceService.getCurrentDevice();
        String bssid = getIntent().getStringExtra("extra_bssid");
        for (CameraDevice device : SdkContext.getInstance().deviceService.getDevices()) {
            if (device.bssid != null && device.bssid.equals(bssid) && device.ipAddress != null) {
                camera = device;
            }
        }
        final View root = findViewById(android.R.id.content);
        controller = new LiveController(newPlayer((SurfaceView) findViewById(R.id.live_surface)), root);
        controller.setFrameLayout((PlayerFrameLayout) findViewById(R.id.live_frame));
        controller.setVideoName(camera == null ? null : camera.name);
        // Registered with the shared EventHandler here and unregistered in onDestroy, so the two
        // calls must stay paired.
        controller.registerHandler(EventHandler.getInstance());
        // A null camera gives a null stream address from streamUrl, which is passed to play
        // unchanged.
        controller.play(streamUrl(camera), playMode());

        final GestureDetector gestures = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            /** The change (percent) the swipe has made so far. */
            private int applied;

            @Override
            public boolean onDown(MotionEvent e) {
                // Each new touch restarts the count, so a swipe's change is measured from where it
                // began.
                applied = 0;
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent start, MotionEvent e, float dx, float dy) {
                // Percent of the root's height moved since the touch began, positive upward: on a
                // view 1000 px tall, 250 px up gives 25.
                int swiped = (int) ((start.getY() - e.getY()) * 100 / root.getHeight());
                // Only vertical steps count, and only a changed percent is applied, as the
                // difference from what was already applied: at 25 after 10 applied, 15 more is
                // added.
                if (Math.abs(dy) > Math.abs(dx) && swiped != applied) {
                    // The side is chosen by where the swipe started, not by where the finger is
                    // now.
                    if (start.getX() > root.getWidth() / 2) {
                        controller.adjustVolume(swiped - applied);
                    } else {
                        controller.adjustBrightness(swiped - applied);
                    }
                    applied = swiped;
                    return true;
                }
                return false;
            }
        });
        root.setOnTouchListener(new View.OnTouchListener() {
            private boolean scrolled;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    // Collects whether the detector used any event of this gesture.
                    scrolled = false;
                }
                scrolled |= gestures.onTouchEvent(event);
                // A swipe is no tap on the screen.
                return scrolled && event.getActionMasked() == MotionEvent.ACTION_UP;
            }
        });
    }

    protected BasePlayer newPlayer(SurfaceView surface) {
        return new TcpDirectMediaPlayer(surface, this);
    }

    /** The camera's address: it may carry the camera's HTTP port; the stream has its own ports. */
    protected String streamUrl(CameraDevice camera) {
        // Strips a trailing colon and digits, so "a.b.c.d:80" becomes "a.b.c.d"; an address
        // without a port is returned as is.
        return camera == null || camera.ipAddress == null ? null : camera.ipAddress.replaceFirst(":\\d+$", "");
    }

    /** The stream over TCP (2) or UDP (3). */
    protected int playMode() {
        return PlayerConfig.isTcpMode ? 2 : 3;
    }

    @Override
    protected void onResume() {
        super.onResume();
        controller.onResume();
    }

    @Override
    public void onBackPressed() {
        // Back does not finish directly; the controller decides, which here means the confirmation
        // dialog.
        controller.exitPlayer();
    }

    @Override
    protected void onDestroy() {
        controller.unregisterHandler(EventHandler.getInstance());
        controller.onDestroy();
        super.onDestroy();
    }

    /** The controls of the live view: the bar over the video shows and hides with them. */
    private class LiveController extends PlayerController {

        LiveController(BasePlayer player, View root) {
            super(LivePlayerActivity.this, player, root);
        }

        @Override
        protected void bindViews(View rootView) {
            super.bindViews(rootView);
            // The full-screen button is looked up after super.bindViews and gets the controller as
            // its click listener.
            fullScreenButton = rootView.findViewById(R.id.full_srceen_adater_img);
            fullScreenButton.setOnClickListener(this);
        }

        @Override
        protected void initPlayer() {
            player.initPlayer();
        }

        /** The first picture means the stream plays (the direct player sends no playing event). */
        @Override
        protected void handlePlayerMessage(Message msg) {
            if (msg.what == EVENT_FIRST_FRAME) {
                // Other player messages are ignored here.
                eventHandler.sendEmptyMessage(EVENT_PLAYING);
            }
        }

        @Override
        public void onVisibilityChange(boolean visible) {
            contentView.findViewById(R.id.live_controls).setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        /** Saves the picture shown now among the downloaded files. */
        @Override
        public void onSnapshotMode() {
            // The file name carries the current time in ms, so successive snapshots get distinct
            // names.
            String path = PathConfig.DOWNLOAD_COMPLETE_PATH + "snapshot_" + System.currentTimeMillis() + ".jpg";
            ToastUtils.showShort(player.snapshot(path) ? R.string.live_snapshot_saved : R.string.live_snapshot_failed);
        }

        /** Asks before the live view closes. */
        @Override
        public boolean confirmExit(boolean ask, final InvokeCallback callback) {
            // ask is not consulted: the dialog always shows, and callback runs with true only on
            // OK, while cancel just closes the dialog.
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.live_exit_confirm)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callback.onInvoke(true);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            // Returns false at once; the answer reaches the controller later through callback.
            return false;
        }
    }
}
