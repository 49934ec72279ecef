/*
 * Plays an RTSP stream by giving the URL to an RtspDecoderHandle on a background AsyncTask and
 * painting the decoded bitmaps onto a SurfaceView from a separate refresh thread. The decoder
 * reports back through the IDecoderListener callbacks: formatChanged sizes the surface,
 * onDecodeFristFrame sends event 0 and makes sure the refresh thread runs, and decodeEnd reports
 * endings with a non-zero reason. The SurfaceHolder callback keeps surfaceReady, destroyed and
 * drawRect in step with the window, and the refresh thread reads them on every round. The refresh
 * thread times each frame against frameInterval and the decoder's queued-frame count, and asks the
 * decoder to drop images when drawing falls behind. initPlayer must have created the decoder
 * before setMediaPath or play use it.
 */
package com.bririrex.app.sdk.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VTimer;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.decoder.CacheBitmap;
import com.bririrex.app.sdk.utils.decoder.IDecoderListener;
import com.bririrex.app.sdk.utils.decoder.RtspDecoderHandle;
import com.bririrex.app.sdk.utils.decoder.VMediaVideoFormater;

import java.util.TimerTask;

import org.videolan.libvlc.EventHandler;

public class RtspDirectMediaPlayer extends BasePlayer implements IDecoderListener{

    /**
     * Destination rectangle for every drawBitmap call. surfaceChanged sets it to the full surface
     * size, so each frame is scaled to fill the surface.
     */
    protected Rect drawRect = new Rect();
    /**
     * At most one refresh thread is referenced here. play and onDecodeFristFrame create one only
     * when this is null, and pause, stop and stopRefreshThread signal it and clear it, so the next
     * start builds a fresh thread.
     */
    private RefreshFrameThread refreshThread;
    /*是否是窗口销毁*/
    public boolean destroyed = false;
    /**
     * Makes the first-frame event fire once per session. stop and destroy reset it.
     */
    private boolean firstFrameShown = false;
    /**
     * Written by the surface callbacks and isSurfaceValid, and read by the refresh thread. While
     * it is false, drawing is skipped but frame timing still runs.
     */
    public boolean surfaceReady = false;

    public RtspDecoderHandle decoder;

    /**
     * Frames drawn, counted only in debug mode. The once-a-second timer logs it and sets it back
     * to zero.
     */
    private int refreshNum;
    private VTimer countRefreshFrameTimer;

    public RtspDirectMediaPlayer(SurfaceView surface, Context context) {
        super(surface,context);
        // initPlayer registers this callback and destroy removes it.
        surfaceCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceReady = false;
                VLog.v("RtspDirectMediaPlayer", "--surfaceDestroyed--");
                destroyed = true;
                // With no surface there is nothing to lock a canvas on, so decoding and the
                // refresh thread are stopped together.
                stop();
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                VLog.v("RtspDirectMediaPlayer", "--surfaceCreated-- " + holder.getSurface().isValid());
                surfaceReady = true;
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format,int width, int height) {
                VLog.v("RtspDirectMediaPlayer", "--surfaceChanged--:width-"+width+",height-"+height+",format:"+format
                        +"mSurfaceView.getWidth():"+surfaceView.getWidth()
                        +",mSurfaceView.getHeight():"+surfaceView.getHeight());
                // Clearing redrawPending lets the refresh thread draw at the new size on its next
                // round without skipping.
                drawRect.set(0, 0, width, height);
                redrawPending = false;
            }
        };
    }

    /**
     * Returns false while the holder is still creating; otherwise it returns the Surface's
     * validity. It sets surfaceReady to true on a valid surface but never back to false.
     * initPlayer calls it for that side effect, which covers a surface that was already created
     * before the callback was registered.
     */
    private boolean isSurfaceValid() {
        if (surfaceView != null && surfaceView.getHolder() != null) {
            if (surfaceView.getHolder().isCreating()) {
                return false;
            }
            if (surfaceView.getHolder().getSurface().isValid()) {
                VLog.v("RtspDirectMediaPlayer", "mSurfaceView.isValid=true");
                surfaceReady = true;
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    @Override
    public boolean canPlayUrl(String url) {
        return false;
    }

    @Override
    public int setMediaPath(final String url, int type) {
        // A decoder that exists but is not inited is replaced through initPlayer, which builds a
        // new RtspDecoderHandle.
        if(decoder!=null && !decoder.isInited) {
            initPlayer();
        }
        VLog.v("RtspDirectMediaPlayer", "LIVE set media:"+url);
        playerState = PlayerState.PLAYER_PREPARING;
        // Clears a destroyed flag left over from an earlier surface teardown, because a new
        // session is starting.
        destroyed = false;
        SystemUtils.asyncTaskExec(new AsyncTask<Object,Void,Void>() {
            // Any previous refresh thread is stopped first, so frames from the old stream are not
            // drawn while the new URL starts. Any exception stops the player and posts event 266
            // with isOutFromVlc set, the same event decodeEnd posts for a non-zero reason.
            protected Void decodeInBackground(Object... params)
            {
                try {
                    stopRefreshThread();
                    decoder.setRtspUrl(url);
                    decoder.decode();
                } catch (Exception e) {
                    stop();
                    VLog.e("RtspDirectMediaPlayer", e);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isOutFromVlc", true);
                    EventHandler.getInstance().callback(266, bundle);
                }
                return null;
            }

            protected void onDecodeDone(Void result) {}

            @Override
            protected Void doInBackground(Object[] arg0) {
                return decodeInBackground(arg0);
            }
            protected void onPostExecute(Void result) {
                onDecodeDone(result);
            }
        });
        // Returns 0 at once, before decoding has started. Failures arrive later as event 266.
        return 0;
    }

    @Override
    public void seekTo(long position) {
    }

    @Override
    public void decodeEnd(int reason) {
        // A reason of 0 is treated as a normal end and posts no event.
        if(reason != 0) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("isOutFromVlc", true);
            EventHandler.getInstance().callback(266, bundle);
        }
    }

    @Override
    public void formatChanged(VMediaVideoFormater videoFormat) {
        videoHeight = videoFormat.height;
        videoWidth = videoFormat.width;
        // Rounds each dimension up to a multiple of 8. For example, a height of 1078 gives 1078 %
        // 8 = 6, so 8 - 6 = 2 is added, giving 1080; a width of 1920 stays 1920.
        alignedWidth = videoWidth + (videoWidth % 8 == 0 ? 0 : 8-videoWidth % 8);
        alignedHeight = videoHeight + ((videoHeight % 8 == 0 ? 0 : 8-videoHeight % 8));
        // Scales are reset to 1 before resizeSurface works out the new layout from the fields set
        // above.
        widthScale = heightScale = 1;
        resizeSurface();
    }

    @Override
    public void initPlayer() {
        VLog.v("RtspDirectMediaPlayer", "init");
        // The callback is registered before the validity check, so surface events that come after
        // this call still update surfaceReady.
        surfaceView.getHolder().addCallback(surfaceCallback);
        isSurfaceValid();
        // A new decoder is made on every call. The listener is attached after init, so decoder
        // callbacks reach this player.
        decoder = new RtspDecoderHandle();
        decoder.init();
        decoder.setDecoderListener(this);
    }

    @Override
    public long getDuration() {

        return 0;
    }

    @Override
    public long getCurrentPosition() {

        return 0;
    }

    @Override
    public void play() {
        VLog.v("RtspDirectMediaPlayer", "play");
        // The first frame may already have started the thread.
        if (decoder != null && refreshThread == null) {
            refreshThread = new RefreshFrameThread("frame_refresh");
            refreshThread.setPriority(Thread.MAX_PRIORITY - 2);
            refreshThread.start();
        }
        playerState = PlayerState.PLAYER_PLAYING;
    }

    @Override
    public void pause() {
        VLog.v("RtspDirectMediaPlayer", "pause");
        if (refreshThread != null) {
            // requestStop only signals the thread. The current round finishes before it exits, and
            // nulling the field lets play start a new thread.
            refreshThread.requestStop();
            refreshThread = null;
        }
        playerState = PlayerState.PLAYER_PAUSE;
    }

    @Override
    public void stop() {
        VLog.v("RtspDirectMediaPlayer", "stop");
        if(decoder!=null) {
            // The decoder is ended before the refresh thread is signalled. A thread still
            // finishing its round can read the decoder after this call.
            decoder.decodeEnd(0);
        }
        if (refreshThread != null) {
            refreshThread.requestStop();
            refreshThread = null;
        }
        playerState = PlayerState.PLAYER_IDLE;
        firstFrameShown = false;
        // Pending messages with what 1 on the base-class handler are dropped, so they do not run
        // after the stop.
        handler.removeMessages(1);
    }

    @Override
    public void destroy() {
        VLog.v("RtspDirectMediaPlayer", "destory");
        destroyed = true;
        stop();
        // Removing the callback keeps later surface events from calling stop or changing drawRect
        // on a player that has been destroyed.
        if (surfaceView != null) {
            surfaceView.getHolder().removeCallback(surfaceCallback);
        }
        playerState = PlayerState.PLAYER_IDLE;
        firstFrameShown = false;
    }

    @Override
    public boolean isPlaying() {
        return playerState == PlayerState.PLAYER_PLAYING;
    }

    @Override
    public boolean isPaused() {
        return playerState == PlayerState.PLAYER_PAUSE;
    }

    @Override
    public void onDecodeFristFrame(CacheBitmap bitmap) {
        // The bitmap argument is not drawn here. The refresh thread fetches frames itself through
        // getShowCacheBitmap, so this method only sets the playing state, posts event 0 once, and
        // makes sure the thread is running.
        if(!firstFrameShown){

            firstFrameShown = true;
            playerState = PlayerState.PLAYER_PLAYING;
            VLog.v("RtspDirectMediaPlayer", "the tcp first frame is come.");

            EventHandler.getInstance().callback(0, null);
            if (refreshThread == null) {
                refreshThread = new RefreshFrameThread("frame_refresh");
                refreshThread.setPriority(Thread.MAX_PRIORITY - 2);
                refreshThread.start();
            }
        }
    }

    public void stopRefreshThread() {
        if (refreshThread != null) {
            refreshThread.requestStop();
            refreshThread = null;
        }
    }

    /**
     * Each round takes one decoded frame, draws it if the surface allows, then waits or flags
     * frame drops according to the time the round took.
     */
    private class RefreshFrameThread extends Thread {

        // True from creation, so a stop requested before run() begins is not overwritten.
        private volatile boolean running = true;
        /**
         * Lets requestStop's notify wake the short wait that happens when no frame is ready.
         */
        private Object lockObj = new Object();

        public RefreshFrameThread(String threadName){
            super(threadName);
        }

        /**
         * running is volatile so the loop sees the change. The notify wakes a thread waiting in
         * lockObj.wait(5) at once.
         */
        public void requestStop() {
            running = false;
            synchronized (lockObj) {
                lockObj.notify();
            }
        }

        public void run(){
            VLog.v("RtspDirectMediaPlayer", "RefreshFrameThread started...");
            long wTime = 0;
            // Kept across rounds so that a canvas left locked during a pending redraw can be
            // posted on the next round.
            Canvas canvas = null;
            while (running)
            {
                long passStart = System.currentTimeMillis();

                CacheBitmap cmap = decoder.getShowCacheBitmap();
                if (PlayerConfig.isDebug) {
                    Log.v("RtspDirectMediaPlayer", "getShowCacheBitmap cost = " + (System.currentTimeMillis() - passStart)
                            + ", cmap == null : " + (cmap == null));
                }

                // With no frame ready, the thread waits up to 5 ms or until notified, then tries
                // again. The timing code below is skipped.
                if (cmap == null) {
                    try {
                        synchronized (lockObj) {
                            lockObj.wait(5);
                            //这里不判断wTime的时间
                        }
                    } catch (InterruptedException e) {
                    }
                    continue;
                }

                try {
                    if (surfaceReady) {
                        // draw
                        if (redrawPending && skipCount < 6) {
                            skipCount++;
                        } else {
                            skipCount = 0;
                            redrawPending = false;
                            // 释放上次未提交的画布
                            if (canvas != null)
                                surfaceView.getHolder().unlockCanvasAndPost(canvas);

                            if (!surfaceView.getHolder().getSurface().isValid()) {
                                if (PlayerConfig.isDebug) {
                                    Log.v("RtspDirectMediaPlayer", "mSurfaceView.getHolder().getSurface().isValid()");
                                }
                            } else {
                                // lockCanvas can return null, and then nothing is drawn this
                                // round.
                                canvas = surfaceView.getHolder().lockCanvas();
                                if (canvas != null) {
                                    if (cmap != null && cmap.bitmap != null && !cmap.bitmap.isRecycled()) {
                                        long drawStart = System.currentTimeMillis();
                                        // A null source rectangle draws the whole bitmap, scaled
                                        // into drawRect.
                                        canvas.drawBitmap(cmap.bitmap, null, drawRect, null);
                                        if (PlayerConfig.isDebug) {
                                            Log.v("RtspDirectMediaPlayer", "cmap.dts  drawBitmap=" + (System.currentTimeMillis() - drawStart));
                                        }

                                        // Marking the frame free hands its cache slot back to the
                                        // decoder. Lowering validCacheBitmapNum feeds the
                                        // buffer-level adjustment below.
                                        cmap.isFree = true;
                                        decoder.validCacheBitmapNum--;

                                        if (PlayerConfig.isDebug) {
                                            refreshNum++;
                                            Log.v("RtspDirectMediaPlayer", "cmap.dts="+cmap.dts+", wTime = " + wTime
                                                                      + ", drawBitmap cost = " + (System.currentTimeMillis() - passStart));
                                        }
                                    }

                                    // 表面变化期间保持画布锁定，下一轮再提交
                                    if (surfaceReady && !redrawPending) {
                                        surfaceView.getHolder().unlockCanvasAndPost(canvas);
                                        canvas = null;
                                    }
                                }
                            }
                        }
                    }// end if(surfaceReady)

                    /*等待一定时间后刷下一帧  */
                    synchronized (lockObj) {
                        int adjust = 0;
                        // The >= 0 test keeps a negative count from being treated as a low buffer.
                        if (decoder.validCacheBitmapNum < lowWaterMark && decoder.validCacheBitmapNum >= 0) {
                            adjust = 10;
                        } else {
                            if (decoder.validCacheBitmapNum > highWaterMark) {
                                adjust = -3;
                            } else {
                                adjust = 0;
                            }
                        }
                        // The frame period is adjusted by buffer level: plus 10 ms when fewer than
                        // lowWaterMark frames are queued, minus 3 ms above highWaterMark. For
                        // example, if frameInterval were 40 and this round took 25 ms with a low
                        // buffer, wTime = 40 - 25 + 10 = 25.
                        wTime = frameInterval - (System.currentTimeMillis() - passStart) + adjust;
                        if (wTime > 0) {
                            if (PlayerConfig.isDebug) {
                                Log.v("RtspDirectMediaPlayer", "before lockObj.wait wTime = " + wTime);
                            }
                            long curTime = System.currentTimeMillis();
                            // The wait is done by polling the clock, not by waiting on lockObj, so
                            // requestStop does not cut it short. The loop also breaks after 1000
                            // ms.
                            while (System.currentTimeMillis() - curTime < wTime) {
                                if(System.currentTimeMillis() - curTime > 1000) {
                                    break;
                                }
                            }
                            if (PlayerConfig.isDebug) {
                                Log.v("RtspDirectMediaPlayer", "after lockObj.wait wTime = " + wTime + " cost:"+(System.currentTimeMillis() - curTime));
                            }
                            // A round that finished early skips the lateness checks below, but the
                            // finally block still runs.
                            continue;
                        } else if (wTime < -20) {
                            if (decoder.validCacheBitmapNum >= 5) {
                                decoder.refrshBitmapSlowNum = 0;
                                decoder.isNeedDropImage = true;
                                if (PlayerConfig.isDebug) {
                                    Log.v("RtspDirectMediaPlayer", "show slow wTime 111 = " + wTime + ", need drop image.");
                                }
                            }
                        } else if (wTime < -10) {
                            if (decoder.validCacheBitmapNum >= 5) {
                                decoder.refrshBitmapSlowNum++;
                                if (decoder.refrshBitmapSlowNum >= 3) {
                                    decoder.refrshBitmapSlowNum = 0;
                                    decoder.isNeedDropImage = true;
                                    if (PlayerConfig.isDebug) {
                                        Log.v("RtspDirectMediaPlayer", "show slow wTime 222 = " + wTime + ", need drop image.");
                                    }
                                }
                            }
                        } else if (wTime < -5) {
                            if (decoder.validCacheBitmapNum >= 5) {
                                decoder.refrshBitmapSlowNum++;
                                if (decoder.refrshBitmapSlowNum >= 4) {
                                    decoder.refrshBitmapSlowNum = 0;
                                    decoder.isNeedDropImage = true;
                                    if (PlayerConfig.isDebug) {
                                        Log.v("RtspDirectMediaPlayer", "show slow wTime 333 = " + wTime + ", need drop image.");
                                    }
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    // An exception is logged and the loop goes on to the next round, so one bad
                    // frame does not end the thread.
                    VLog.e("RtspDirectMediaPlayer",e);
                } finally {
                    if (PlayerConfig.isCountRefresh) {
                        // 计算refresh
                        if (countRefreshFrameTimer == null) {
                            countRefreshFrameTimer = new VTimer("log_refresh_num");
                            countRefreshFrameTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    if (PlayerConfig.isDebug) {
                                        Log.e("RtspDirectMediaPlayer", "refreshNum num = " + refreshNum + ", validCacheBitmapNum = " + decoder.validCacheBitmapNum);
                                    }
                                    refreshNum = 0;
                                }
                            }, 1000, 1000);
                        }
                    }
                    if (PlayerConfig.isDebug) {
                        Log.v("RtspDirectMediaPlayer", "runOneRoune cost = " + (System.currentTimeMillis()-passStart));
                    }
                }

            }//end while
            // A canvas kept locked for a pending redraw is posted, so the surface is not left locked.
            if (canvas != null) {
                surfaceView.getHolder().unlockCanvasAndPost(canvas);
            }

            VLog.v("RtspDirectMediaPlayer", "RefreshFrameThread exit...");
            // Cancelling and clearing the timer lets the next refresh thread start its own.
            if (PlayerConfig.isCountRefresh && countRefreshFrameTimer != null) {
                VLog.v("RtspDirectMediaPlayer", "destory countRefreshFrameTimer.cancel() ");
                countRefreshFrameTimer.cancel();
                countRefreshFrameTimer = null;
            }
        }
    }

}
