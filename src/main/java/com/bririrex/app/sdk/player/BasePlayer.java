/*
 * Holds what every player shares: its state, the picture and display sizes, and the sizing of the
 * SurfaceView to fit them. Subclasses supply the media calls. The setters here only store values,
 * while resizeSurface queues a layout that applyLayout runs on the main looper with the values
 * current at that moment. Repeated resize requests collapse into one pending message.
 */
package com.bririrex.app.sdk.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the players: the player state, the sizes the video is shown at and the layout of the
 * SurfaceView it is drawn on. The layout is applied on the main thread (message 1 of handler),
 * so players may call resizeSurface from their decoder threads; stop() drops a pending one.
 */
public abstract class BasePlayer {

    public enum PlayerState {
        PLAYER_IDLE, PLAYER_INITED, PLAYER_PREPARING, PLAYER_PREPARED, PLAYER_PLAYING, PLAYER_PAUSE,
        PLAYER_STOP, PLAYER_PLAYBACK_END, PLAYER_END, PLAYER_ERR
    }

    /**
     * The only message the handler acts on; resizeSurface removes any queued one before posting,
     * so at most one layout is pending.
     */
    private static final int MSG_LAYOUT = 1;

    /**
     * Starts idle; setStatus writes it with no check on which state may follow which.
     */
    protected PlayerState playerState = PlayerState.PLAYER_IDLE;
    protected SurfaceView surfaceView;
    protected Context context;
    protected Handler handler;
    /** Set by the players that draw frames themselves; the ijk players keep their own. */
    protected SurfaceHolder.Callback surfaceCallback;

    /** The decoded picture's size. */
    protected int videoWidth, videoHeight;
    /** The decoded size rounded up to the decoder's alignment (the direct players). */
    protected int alignedWidth, alignedHeight;
    /**
     * The size the picture is shown at, px: the players set the picture's own size, a player
     * screen its display box. At most the SurfaceView's parent; 0 takes the parent's.
     */
    protected int displayWidth, displayHeight;
    /**
     * Stored by setDisplayMargins and applied only at the next layout, and only when the layout
     * params support margins.
     */
    private int marginLeft, marginTop, marginRight, marginBottom;
    /** Pixel aspect of the picture: its shown width is videoWidth * widthScale. */
    protected float widthScale = 1, heightScale = 1;
    /** Fill the display box instead of keeping the picture's aspect. */
    protected boolean fullscreen;
    protected boolean autoStart;
    protected int playMode;

    protected boolean useHwDecode;
    /** Keep a seek target so that a later prepare of the same media seeks there again. */
    protected boolean keepSeekPosition;

    /**
     * The frame-drawing players skip up to 6 frames while redrawPending is set: from a layout
     * change until the surface reports its new size.
     */
    protected boolean redrawPending;
    protected int skipCount;
    /** Drawing pace: ms per frame, slowed below lowWaterMark queued frames, sped up above highWaterMark. */
    protected int frameInterval = 40;
    protected int lowWaterMark = 2, highWaterMark = 4;
    /** The camera's AV data port; 0 takes VPlayerConst.avDataPort. */
    protected int avDataPort;

    /**
     * Can be built on any thread: the handler is bound to the main looper, so the layout always
     * runs where views may be touched.
     */
    public BasePlayer(SurfaceView surfaceView, Context context) {
        this.surfaceView = surfaceView;
        this.context = context;
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_LAYOUT) {
                    applyLayout();
                }
            }
        };
    }

    /** Starts preparing the media at path (a URL or the camera's address); 0 when started, -1 when refused. */
    public abstract int setMediaPath(String path, int type);

    /** As setMediaPath; the flag says whether the buffering progress is reported on the way. */
    public int setMediaPath(String path, int type, boolean reportProgress) {
        // The progress flag is dropped here; players that report progress override this.
        return setMediaPath(path, type);
    }

    /** Plays path from start (ms). end is where the caller wants the clip to stop; the players play to the file's end. */
    public int play(String path, int start, int end) {
        // Seeks first, then sets the media with type 0; the result is setMediaPath's.
        seekTo(start);
        return setMediaPath(path, 0);
    }

    /**
     * The base player accepts no URL; players that stream from a URL override it.
     */
    public boolean canPlayUrl(String url) {
        return false;
    }

    /** Makes the player ready for a new setMediaPath: the state goes back to PLAYER_IDLE. */
    public abstract void initPlayer();

    public abstract void seekTo(long position);

    /** Seeks to seekTime (ms) and stays paused there. */
    public void seekToPause(String path, int type, long seekTime) {
        seekTo(seekTime);
        pause();
    }

    /** Starts or resumes playing. */
    public abstract void play();

    public abstract void pause();

    public abstract void stop();

    public abstract void destroy();

    public abstract boolean isPlaying();

    public abstract boolean isPaused();

    /** ms */
    public abstract long getDuration();

    /** ms */
    public abstract long getCurrentPosition();

    public PlayerState getStatus() {
        return playerState;
    }

    public void setStatus(PlayerState state) {
        playerState = state;
    }

    public void setPlayMode(int playMode) {
        this.playMode = playMode;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
        // The aspect rule in applyLayout depends on this flag, so the surface is laid out again at
        // once.
        resizeSurface();
    }

    /** Saves the current picture to path; false when there is none. */
    public boolean snapshot(String path) {
        // The default for players that cannot take a picture.
        return false;
    }

    public void setMuted(boolean muted) {
    }

    public void setLooping(boolean looping) {
    }

    /** Seconds buffered before a network file plays. */
    public void setCacheSeconds(int seconds) {
    }

    public int getCacheSeconds() {
        return 0;
    }

    public void setMaxCachedDuration(int duration) {
    }

    /** 2 = MediaCodec, 1 = software, 0 = none. */
    public int getVideoDecoderType() {
        return 0;
    }

    public float getOutputFps() {
        return 0;
    }

    public float getDecodeFps() {
        return 0;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    /**
     * The display and margin setters only store values; call resizeSurface for them to take
     * effect.
     */
    public void setDisplayWidth(int width) {
        displayWidth = width;
    }

    public void setDisplayHeight(int height) {
        displayHeight = height;
    }

    public void setDisplayMargins(int left, int top, int right, int bottom) {
        marginLeft = left;
        marginTop = top;
        marginRight = right;
        marginBottom = bottom;
    }

    /** Lays the SurfaceView out again for the current sizes, on the main thread. */
    public void resizeSurface() {
        redrawPending = true;
        // Dropping a queued layout first means a burst of calls costs one layout, run with the
        // latest sizes.
        handler.removeMessages(MSG_LAYOUT);
        handler.sendEmptyMessage(MSG_LAYOUT);
    }

    /**
     * The SurfaceView gets the display size, narrowed to the picture's aspect unless fullscreen,
     * and the display margins.
     */
    private void applyLayout() {
        // Without a SurfaceView or its layout params there is nothing to size.
        ViewGroup.LayoutParams lp = surfaceView == null ? null : surfaceView.getLayoutParams();
        if (lp == null) {
            return;
        }
        int width = displayWidth, height = displayHeight;
        View parent = surfaceView.getParent() instanceof View ? (View) surfaceView.getParent() : null;
        // The parent bounds the box only once it has been measured: a display size of 0 takes the
        // parent's whole side, and a larger one is cut to it. Example: displayWidth 2000 in a 1080
        // px wide parent gives 1080.
        if (parent != null && parent.getWidth() > 0 && parent.getHeight() > 0) {
            width = width > 0 ? Math.min(width, parent.getWidth()) : parent.getWidth();
            height = height > 0 ? Math.min(height, parent.getHeight()) : parent.getHeight();
        }
        // Still no size, because the parent is unmeasured and no display size is set; the layout
        // is skipped until resizeSurface is called again.
        if (width <= 0 || height <= 0) {
            return;
        }
        // Keeps the picture's aspect, pixel aspect included, by shrinking whichever side is too
        // long. Example: a 640x480 picture in an 800x800 box has aspect 1.33; 800 is not more than
        // 800*1.33, so height becomes 800/1.33 = 600. In a 1200x600 box, 1200 > 600*1.33 = 800, so
        // width becomes 800.
        if (!fullscreen && videoWidth > 0 && videoHeight > 0) {
            float aspect = videoWidth * widthScale / (videoHeight * heightScale);
            if (width > height * aspect) {
                width = Math.round(height * aspect);
            } else {
                height = Math.round(width / aspect);
            }
        }
        lp.width = width;
        lp.height = height;
        // Plain LayoutParams carry no margins, so the stored margins reach the view only through
        // margin-capable params.
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) lp).setMargins(marginLeft, marginTop, marginRight, marginBottom);
        }
        // setLayoutParams asks the view system for a new layout with these values.
        surfaceView.setLayoutParams(lp);
    }
}
