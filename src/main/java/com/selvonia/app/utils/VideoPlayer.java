/*
 * A frame holding a SurfaceView whose holder callbacks attach and detach the display of an
 * IjkMediaPlayer. The surface and the player can appear in either order: load attaches a surface
 * that already exists, and surfaceCreated attaches one to a player that already exists. load
 * always builds a fresh player with the current listener, and the control methods act on whichever
 * player is current.
 */
package com.selvonia.app.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * A view that plays one stream or file on a SurfaceView: setPath, then load (prepares
 * asynchronously; the listener's onPrepared is the moment to call start).
 * Control calls made before load do nothing.
 */
public class VideoPlayer extends FrameLayout implements SurfaceHolder.Callback {

    private final SurfaceView surfaceView;
    /**
     * Non-null only while the surface exists.
     */
    private SurfaceHolder surfaceHolder;
    /**
     * Null before load, after release, and after a setDataSource failure.
     */
    private IMediaPlayer mediaPlayer;
    private VideoListener listener;
    private String path;

    public VideoPlayer(Context context) {
        this(context, null);
    }

    public VideoPlayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setVideoListener(VideoListener listener) {
        this.listener = listener;
        // Rewires a player that is already loaded; a listener set before load is applied by load
        // itself.
        if (mediaPlayer != null) {
            setListeners(mediaPlayer);
        }
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Creates a new player for the path (releasing any previous one) and prepares it.
     */
    public void load() throws IOException {
        // Releasing first keeps at most one player. If the new source then fails, the view is left
        // without a player.
        release();
        IMediaPlayer player = new IjkMediaPlayer();
        setListeners(player);
        try {
            player.setDataSource(path);
        } catch (IOException | RuntimeException e) {
            // The new player is released before the rethrow, so a failed load leaves nothing to
            // clean up.
            player.release();
            throw e;
        }
        if (surfaceHolder != null) {
            player.setDisplay(surfaceHolder);
        }
        // Stored before prepareAsync so that release can reach this player before onPrepared
        // arrives.
        mediaPlayer = player;
        player.prepareAsync();
    }

    private void setListeners(IMediaPlayer player) {
        player.setOnPreparedListener(listener);
        player.setOnBufferingUpdateListener(listener);
        player.setOnCompletionListener(listener);
        player.setOnInfoListener(listener);
        player.setOnVideoSizeChangedListener(listener);
        player.setOnSeekCompleteListener(listener);
        player.setOnErrorListener(listener);
    }

    public void start() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    public void pause() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
    }

    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Detaching the display keeps the player from drawing to a destroyed surface;
        // surfaceCreated attaches the next one.
        surfaceHolder = null;
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(null);
        }
    }
}
