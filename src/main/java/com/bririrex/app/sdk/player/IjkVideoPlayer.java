/*
 * Drives an IjkMediaPlayer behind the BasePlayer interface and reports progress through numeric
 * EventHandler callbacks. setMediaPath or play hands the path to playAsync, which runs doPlay on a
 * VRunnable thread; doPlay creates or resets the native player, sets options and the data source,
 * then calls prepareAsync. The native listeners then move the shared playerState: the prepared and
 * size-changed listeners start or pause playback, and the buffering and info listeners pause and
 * resume through canPlayAtPercent when autoPlayOnBuffer is on. stop, destroy and the error path
 * all end in release, which nulls ijkPlayer, so the next doPlay builds a new player.
 */
package com.bririrex.app.sdk.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.bririrex.app.sdk.player.util.ImageUtils;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.VCallBack;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;

import beltetix.tv.danmaku.ijk.media.player.IMediaPlayer;
import beltetix.tv.danmaku.ijk.media.player.IMediaPlayer.OnBufferingUpdateListener;
import beltetix.tv.danmaku.ijk.media.player.IMediaPlayer.OnCompletionListener;
import beltetix.tv.danmaku.ijk.media.player.IMediaPlayer.OnErrorListener;
import beltetix.tv.danmaku.ijk.media.player.IMediaPlayer.OnInfoListener;
import beltetix.tv.danmaku.ijk.media.player.IMediaPlayer.OnSeekCompleteListener;
import beltetix.tv.danmaku.ijk.media.player.IMediaPlayer.OnVideoSizeChangedListener;
import beltetix.tv.danmaku.ijk.media.player.IjkMediaPlayer;

import java.util.HashMap;

import org.videolan.libvlc.EventHandler;

public class IjkVideoPlayer extends BasePlayer {
    private boolean muted;
    private boolean looping;
    /**
     * Passed to the "max_cached_duration" option unchanged, and only when it is above zero; the
     * value takes effect on the next doPlay.
     */
    private int maxCachedDuration;
    private IjkMediaPlayer ijkPlayer;
    private VCallBack callBack;
    protected SurfaceHolder surfaceHolder;
    /**
     * Set by the size-changed listener and cleared by initPlayer, stop and release; the prepared
     * listener starts playback only once this is true.
     */
    protected boolean videoSizeKnown = false;
    /**
     * Turns on buffer-gated playback in startPlayback and the buffering listener; setCacheSeconds
     * sets it for a positive value, and this class never clears it.
     */
    public boolean autoPlayOnBuffer = false;
    /**
     * Buffer window in milliseconds, stored by setCacheSeconds as seconds * 1000; zero or less
     * makes canPlayAtPercent always allow play.
     */
    private int cacheTime = 0;
    /**
     * Carries state between buffering updates: once playback has caught up with the buffered
     * position, later updates must rebuild a full cacheTime window before play resumes.
     */
    private boolean bufferSatisfied = false;
    /**
     * Last path passed to setDataSource; playAsync and doPlay compare against it to decide whether
     * the native player needs a reset and a new source.
     */
    public String dataSourcePath = "";
    public boolean surfaceReady = false;
    /**
     * Wall-clock time of the last start, in milliseconds; the size-changed listener sets it to 0
     * after one forced restart so the retry runs only once.
     */
    private long lastStartTime;
    /**
     * Wait in milliseconds after a start before the size-changed listener restarts a player that
     * is still not playing.
     */
    private static long longWaitMillis = 100;
    /**
     * 是否是用户主动暂停
     */
    private boolean pausedByUser;
    /**
     * 播放完成的监听
     */
    private OnCompletionListener completionListener;
    /**
     * 播放错误的监听
     */
    private OnErrorListener errorListener;
    /**
     * seek位置点
     * --播放视频中动作条拖动
     * --当播放卡，重置播放时会当前时间点，用于播放连续和时间校准
     */
    public long seekPosition = -1;

    public IjkVideoPlayer(SurfaceView surfaceView, Context context){
        super(surfaceView, context);
    }
    
    /**
     * Accepts only PREPARED, PLAYING, PAUSE, STOP and PLAYBACK_END with a live player; getDuration
     * returns 0 in any other state.
     */
    private boolean isActive() {
        return ijkPlayer != null && (playerState == PlayerState.PLAYER_PREPARED
                || playerState == PlayerState.PLAYER_PLAYING
                || playerState == PlayerState.PLAYER_PAUSE
                || playerState == PlayerState.PLAYER_STOP
                || playerState == PlayerState.PLAYER_PLAYBACK_END);
    }

    /**
     * Gives the same answer as isActive; getCurrentPosition uses it to decide when the native
     * position may be read.
     */
    private boolean isStartable() {
        return ijkPlayer != null && (playerState == PlayerState.PLAYER_PREPARED
                || playerState == PlayerState.PLAYER_PLAYING
                || playerState == PlayerState.PLAYER_PAUSE
                || playerState == PlayerState.PLAYER_STOP
                || playerState == PlayerState.PLAYER_PLAYBACK_END);
    }
    /**
     * Like isActive but leaves out STOP, so prepared, playing, paused and finished players can be
     * started without preparing again.
     */
    private boolean canStart() {
        return ijkPlayer != null && (playerState == PlayerState.PLAYER_PREPARED
                || playerState == PlayerState.PLAYER_PAUSE
                || playerState == PlayerState.PLAYER_PLAYING
                || playerState == PlayerState.PLAYER_PLAYBACK_END);
    }

    /**
     * Reads the tracked playerState, not the native isPlaying, so pause acts only after this class
     * has recorded a start.
     */
    private boolean isActuallyPlaying() {
        return ijkPlayer != null && playerState == PlayerState.PLAYER_PLAYING;
    }

    /**
     * True for any live player outside IDLE, END and ERR; setLooping uses it to decide whether to
     * push the flag to the native player now.
     */
    private boolean hasValidPlayer() {
        return ijkPlayer != null && playerState != PlayerState.PLAYER_IDLE && playerState != PlayerState.PLAYER_END
                && playerState != PlayerState.PLAYER_ERR;
    }

    /**
     * Also sets surfaceReady to true on success; a failed check leaves the field unchanged, and
     * only surfaceDestroyed resets it.
     */
    private boolean isSurfaceReady() {
        if (surfaceView != null && surfaceView.getHolder() != null && !surfaceView.getHolder().isCreating()
                && surfaceView.getHolder().getSurface().isValid()) {
            surfaceReady = true;
            return true;
        }
        return false;
    }

    /**
     * Moves the blocking setup off the caller's thread; exceptions inside the runnable are only
     * logged, so callers never see a failure here.
     */
    private void playAsync(final String path, final boolean doCache) {
        VRunnable vRunnable = new VRunnable("do playing") {
            @Override
            public void vrun() {
                boolean needResetMedia = false;
                try {
                    // A reset is forced when the path changed, or when the path matches but the
                    // native player's own data source no longer matches it, for example after the
                    // player was reset.
                    if (!path.equals(dataSourcePath)) {
                        needResetMedia = true;
                    } else {
                        if (ijkPlayer != null &&  !dataSourcePath.equals(ijkPlayer.getDataSource())) {
                            needResetMedia = true;
                        }
                    }
                    doPlay(path, doCache, needResetMedia);
                } catch (Exception e) {
                    VLog.e("IjkMediaPlayerLib", e);
                }
            }
        };
        vRunnable.start();
    }

    /**
     * 播放控制
     */
    private synchronized void doPlay(String path, boolean doCache, boolean initMedia) {
        try {
            // ijkPlayer被回收时，需要作重新初始化
            boolean needInitMedia = false;
            // A null player means it was released or never built; createPlayer registers the
            // listeners, and the new player still needs its data source.
            if (ijkPlayer == null) {
                createPlayer();
                needInitMedia = true;
            } else {
                if (initMedia) {
                    // 无效的IjkMedia，需要作重新初始化
                    ijkPlayer.reset();
                    needInitMedia = true;
                }
                // initPlayer runs even when no reset is needed, which puts playerState back to
                // IDLE and binds the surface again before preparing.
                initPlayer();
            }

            // Cache progress is reported as 5 before setup and 10 once prepareAsync has been
            // issued, following the 0 that setMediaPath sends.
            if (doCache) {
                sendCacheEvent(5, 0);
            }
            try {
                // Options must be set before prepareAsync to affect this preparation; hardware
                // decoding enables both the HEVC and generic MediaCodec paths.
                if (useHwDecode) {
                    ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-hevc", 1);
                    ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 1);
                }
                ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "dns_cache_clear", 1);
                // With a cap set, buffering is bounded ("infbuf" 0) and packet buffering is
                // enabled; without one, these options keep the player defaults.
                if (maxCachedDuration > 0){
                    ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max_cached_duration", maxCachedDuration);
                    ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "infbuf", 0);
                    ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 1);
                }
                
                // Volume is applied again on every preparation because a new or reset player does
                // not keep the earlier setMuted choice.
                if (muted) {
                    ijkPlayer.setVolume(0, 0);
                } else {
                    ijkPlayer.setVolume(100, 100);
                }
                
                // 仅在首次加载或切换播放源时才重新设置数据源
                if (needInitMedia || !path.equals(dataSourcePath) ||
                        !dataSourcePath.equals(ijkPlayer.getDataSource())) {
                    VLog.v("IjkMediaPlayerLib", "ijkPlayer.setDataSource");
                    dataSourcePath = path;
                    ijkPlayer.setDataSource(path);
                    playerState = PlayerState.PLAYER_INITED;
                    EventHandler.getInstance().callback(276, null);
                }
                // Preparation finishes on the native side; the prepared and size-changed listeners
                // take over from here.
                ijkPlayer.prepareAsync();
                playerState = PlayerState.PLAYER_PREPARING;
            } catch (IllegalStateException e) {
                VLog.i("IjkMediaPlayerLib", "reset when IllegalStateException");
                ijkPlayer.reset();
                ijkPlayer.setDataSource(dataSourcePath);
                playerState = PlayerState.PLAYER_INITED;
                ijkPlayer.prepareAsync();
                playerState = PlayerState.PLAYER_PREPARING;
            }
            
            VLog.v("IjkMediaPlayerLib", "PLAYER_PREPARING,next  to start.");

            if (doCache) {
                sendCacheEvent(10, 0);
            }
        } catch (Exception e) {
            VLog.e("IjkMediaPlayerLib", e);
            playerState = PlayerState.PLAYER_ERR;
            release(true);
            DebugFlags.playState = 0;
            // 抛回player err
            EventHandler.getInstance().callback(4097, null);
        }
    }

    /**
     * 发送缓存状态事件
     */
    private void sendCacheEvent(int percent, int curPercent) {
        Bundle bundle = new Bundle();
        bundle.putInt("cache_value", percent);
        bundle.putInt("percent", curPercent);
        EventHandler.getInstance().callback(259, bundle);
    }

    /**
     * Releases the media player; after this call the player state is PLAYER_END.
     */
    private synchronized void release(boolean release) {
        VLog.v("IjkMediaPlayerLib", "release:" + release);

        if (surfaceHolder != null) {
            surfaceHolder.removeCallback(surfaceCallback);
            surfaceHolder = null;
        }


        if (ijkPlayer != null) {
            try {
                IjkMediaPlayer.native_profileEnd();
                ijkPlayer.release();
            } catch (Exception e) {
                VLog.e("IjkMediaPlayerLib", e);
            }
            ijkPlayer = null;
        }

        playerState = PlayerState.PLAYER_END;
        videoSizeKnown = false;
        pausedByUser = false;
        videoWidth = 0;
        videoHeight = 0;
    }


    /**
     * resumed = true skips the buffer gate, which suits resumes, loops and seeks. With
     * autoPlayOnBuffer on an http source, the player starts at once only for a loopback source
     * with no cache window, or for a known duration below 3000 ms such as 2500; otherwise it
     * pauses and the buffering listener starts it later.
     */
    private void startPlayback(boolean resumed) {
        //如果还未初始化，直接返回
        if (ijkPlayer == null)
            return;
        // 需要缓存的网络流在启动前先判断是否可直接播放
        if (autoPlayOnBuffer && !resumed && dataSourcePath.startsWith("http")) {
            if ((cacheTime <= 0 && dataSourcePath.startsWith("http://127.0.0.1"))
                    || (ijkPlayer.getDuration() != 0 && ijkPlayer.getDuration() < 3000)) {
                VLog.v("IjkMediaPlayerLib", "playStart start");
                ijkPlayer.start();
            } else {
                VLog.v("IjkMediaPlayerLib", "playStart pause");
                ijkPlayer.pause();
            }
        } else {
            VLog.v("IjkMediaPlayerLib", "playStart start");
            ijkPlayer.start();
        }
    }

    /**
     * Decides play or wait from the download percent. Example with cacheTime 5000 and duration
     * 60000: 5% gives tempPosition 3000, below 5000, so wait; 10% gives 6000 and allows play. Once
     * playback at 20000 reaches the buffered point (35% gives 21000), bufferSatisfied holds play
     * back until tempPosition reaches 25000, so 42% (25200) allows play again.
     */
    private boolean canPlayAtPercent(int curPercent) {
        // 无缓存直接判断为true
        if (cacheTime <= 0) {
            return true;
        }
        
        // 取不到视频时长时不能播放
        if (ijkPlayer.getDuration() == 0) {
            return false;
        }

        boolean isCanPlay = false;
        long duration = ijkPlayer.getDuration();
        if (duration < 3000) {
            VLog.v("IjkMediaPlayerLib", "isCanPlay duration < 3000,canPlay:" + duration);
            return true;
        }
        // 时间单位都为ms
        long currentPosition = ijkPlayer.getCurrentPosition();
        // curPercent is promoted to long before multiplying by duration, so the product cannot
        // overflow int; the result is the buffered position in ms.
        long tempPosition = curPercent * duration / 100;
        VLog.v("IjkMediaPlayerLib", "isCanPlay curPercent:" + curPercent + " currentPosition:" + currentPosition
                + " tempPosition:" + tempPosition + " duration:" + duration + " cacheTime:" + cacheTime);

        // 对于短时长需要更小的等待时间
        if (duration <= cacheTime + 1000) {
            if (duration >= 4000 || tempPosition < 1500) {
                if (tempPosition < 3000) {
                    isCanPlay = false;
                } else {
                    VLog.v("IjkMediaPlayerLib", "isCanPlay tempPosition >= 3000,tempPosition:" + tempPosition);
                    isCanPlay = true;
                    bufferSatisfied = false;
                    return isCanPlay;
                }
            } else {
                VLog.v("IjkMediaPlayerLib", "isCanPlay tempPosition >= 1500,tempPosition:" + tempPosition);
                isCanPlay = true;
                bufferSatisfied = false;
                return isCanPlay;
            }
        }

        // 当前缓存不足以继续播放时
        if (tempPosition < cacheTime) {
            isCanPlay = false;
            bufferSatisfied = false;
            return isCanPlay;
        } else {
            // 播放位置已追上缓存位置时进入缓存判断
            if (currentPosition > cacheTime) {
                if (currentPosition >= tempPosition) {
                    bufferSatisfied = true;
                }
            } else {
                isCanPlay = true;
            }

            if (bufferSatisfied) {
                // 需要满足缓存要求，否则继续缓存
                if (cacheTime + currentPosition < duration) {
                    if (tempPosition < currentPosition + cacheTime && tempPosition < duration - 2000) {
                        isCanPlay = false;
                        return isCanPlay;
                    }
                } else {
                    if (cacheTime + currentPosition > duration && tempPosition < duration - 2000) {
                        isCanPlay = false;
                        return isCanPlay;
                    }
                }

                // At 97% or more, the download is treated as nearly done and play resumes whatever
                // the window test gives.
                if (curPercent >= 97) {
                    bufferSatisfied = false;
                    isCanPlay = true;
                    return isCanPlay;
                }
            }
        }
        isCanPlay = true;
        bufferSatisfied = false;
        return isCanPlay;
    }

    /**
     * Profiling starts here and ends in release. Each listener is attached once, here, so a player
     * that is only reset keeps its listeners, while a new player after release gets them again.
     */
    private void createPlayer() {
        VLog.v("IjkMediaPlayerLib", "init media player.");
        ijkPlayer = new IjkMediaPlayer();
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        ijkPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        
        ijkPlayer.reset();
        
        initPlayer();

        // 注册各相关监听
        ijkPlayer.setOnVideoSizeChangedListener(videoSizeListener);
        ijkPlayer.setOnErrorListener(internalErrorListener);
        ijkPlayer.setOnPreparedListener(preparedListener);
        ijkPlayer.setOnBufferingUpdateListener(bufferingListener);
        ijkPlayer.setOnCompletionListener(internalCompletionListener);
        ijkPlayer.setOnInfoListener(infoListener);
        ijkPlayer.setOnSeekCompleteListener(seekCompleteListener);
    }

    /**
     * With an external error listener, stop releases the player before that listener runs; without
     * one, the player is released here and the error event 4097 is posted. Returning false leaves
     * the native player's default error handling in place.
     */
    IMediaPlayer.OnErrorListener internalErrorListener = new OnErrorListener() {

        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            VLog.e("IjkMediaPlayerLib", "player err:" + what + ",extra:" + extra);
            playerState = PlayerState.PLAYER_ERR;
            if (errorListener != null) {
                stop();
                errorListener.onError(mp, what, extra);
            } else {
                release(true);
                // 抛回player err
                VLog.e("IjkMediaPlayerLib", "player err:" + what + ",extra:" + extra);
                DebugFlags.playState = 0;
                EventHandler.getInstance().callback(4097, null);
            }
            return false;
        }
    };

    /**
     * A pending seekPosition above 0 is applied once and cleared, and the stored looping flag is
     * pushed to the player. Playback starts only if the video size is already known; otherwise the
     * size-changed listener starts it while the state is still PREPARED.
     */
    IMediaPlayer.OnPreparedListener preparedListener = new IMediaPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(IMediaPlayer mp) {
            VLog.v("IjkMediaPlayerLib", "player onPrepared seekTo:" + seekPosition);

            playerState = PlayerState.PLAYER_PREPARED;
            if (seekPosition > 0) {
                VLog.v("IjkMediaPlayerLib", "play seekTo:" + seekPosition);
                ijkPlayer.seekTo(seekPosition);
                seekPosition = -1;
            }

            ijkPlayer.setLooping(looping);
            boolean shouldStart = canStart();
            VLog.v("IjkMediaPlayerLib", "isCanStart:" + shouldStart + ",isVideoSizeKnown:" + videoSizeKnown
                    + ",isPauseInitiative:" + pausedByUser);
            if (callBack != null) {
                callBack.callBack(videoSizeKnown);
            }
            if (canStart() && videoSizeKnown) {
                // A pause() that came during preparation wins: the player stays paused, the flag
                // is used up, and event 261 is posted instead of 260.
                if (pausedByUser) {
                    // 用户主动暂停过，准备好后回到pause状态
                    VLog.v("IjkMediaPlayerLib", "player pause...");
                    ijkPlayer.pause();
                    playerState = PlayerState.PLAYER_PAUSE;
                    pausedByUser = false;
                    EventHandler.getInstance().callback(261, null);
                } else {
                    VLog.v("IjkMediaPlayerLib", "player start...");
                    // For http sources, start is called first; startPlayback can then pause again
                    // when the buffer gate says wait.
                    if (dataSourcePath.startsWith("http")) {
                        ijkPlayer.start();
                    }
                    startPlayback(false);
                    playerState = PlayerState.PLAYER_PLAYING;
                    lastStartTime = System.currentTimeMillis();
                    EventHandler.getInstance().callback(260, null);
                }
                
            }
        }
    };

    /**
     * Runs canPlayAtPercent on every update, which also moves bufferSatisfied. When play is
     * allowed, it reports 100 and auto-starts a stopped player unless the user paused; when it is
     * not, a playing player reports the percent and pauses if autoPlayOnBuffer is on.
     */
    IMediaPlayer.OnBufferingUpdateListener bufferingListener = new OnBufferingUpdateListener() {

        @Override
        public void onBufferingUpdate(IMediaPlayer mp, int percent) {
            // 以缓存进度及时间位置来判断是否可以播放及play-pause的边界点
            boolean canPlay = canPlayAtPercent(percent);
            if (canPlay) {
                sendCacheEvent(100, percent);
                if (autoPlayOnBuffer && !pausedByUser && mp != null && !mp.isPlaying()) {
                    mp.start();
                }
            } else {
                if (mp != null && mp.isPlaying()) {
                    sendCacheEvent(percent, percent);
                    if (autoPlayOnBuffer) {
                        mp.pause();
                    }
                }
            }

            Log.v("IjkMediaPlayerLib", "onBufferingUpdate--curPercent:" + percent + " isplay:" + mp.isPlaying() + " " + autoPlayOnBuffer);
        }
    };

    /**
     * A zero width or height is logged but still marks the size as known, so playback is not
     * blocked. The listener then either finishes the start that the prepared listener put off, or
     * restarts a player that is tracked as PLAYING but stalled for more than longWaitMillis.
     */
    IMediaPlayer.OnVideoSizeChangedListener videoSizeListener = new OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sar_num, int sar_den) {
            if (width != 0 && height != 0) {
                VLog.v("IjkMediaPlayerLib", "player vvideo width(" + width + ") or height(" + height + ")");
                videoWidth = width;
                videoHeight = height;
                displayWidth = videoWidth;
                displayHeight = videoHeight;
            } else {
                VLog.e("IjkMediaPlayerLib", "player invalid video width(" + width + ") or height(" + height + ")");
            }
            videoSizeKnown = true;
            resizeSurface();

            boolean shouldStart = canStart();
            VLog.v("IjkMediaPlayerLib", "isCanStart:" + shouldStart + ",isVideoSizeKnown:" + videoSizeKnown
                    + ",isPauseInitiative" + pausedByUser);
            if (!shouldStart) {
                return;
            }
            
            if (playerState == PlayerState.PLAYER_PREPARED) {
                if (pausedByUser) {
                    // 用户主动暂停过，准备好后回到pause状态
                    VLog.v("IjkMediaPlayerLib", "player pause...");
                    ijkPlayer.pause();
                    playerState = PlayerState.PLAYER_PAUSE;
                    pausedByUser = false;
                    EventHandler.getInstance().callback(261, null);
                } else {
                    startPlayback(false);
                    lastStartTime = System.currentTimeMillis();

                    playerState = PlayerState.PLAYER_PLAYING;

                    EventHandler.getInstance().callback(260, null);
                }
            } else if (playerState == PlayerState.PLAYER_PLAYING) {
                // 已处于播放状态但等待过久仍未开始时，重新启动播放
                if (lastStartTime > 0 && !ijkPlayer.isPlaying()) {
                    if (System.currentTimeMillis() - lastStartTime > longWaitMillis) {
                        lastStartTime = 0;
                        VLog.v("IjkMediaPlayerLib", "player start when wait too long");
                        startPlayback(false);
                    }
                }
            }
        }
    };

    /**
     * 正常播放结束后，会调用这个方法
     */
    private OnCompletionListener internalCompletionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer mp) {
            playerState = PlayerState.PLAYER_PLAYBACK_END;
            VLog.v("IjkMediaPlayerLib", "player --onCompletioned--");
            if (completionListener != null) {
                stop();
                completionListener.onCompletion(ijkPlayer);
            } else {
                if (ijkPlayer.isLooping()) {
                    startPlayback(true);
                    playerState = PlayerState.PLAYER_PLAYING;
                    lastStartTime = System.currentTimeMillis();
                }

                Bundle bundle = new Bundle();
                String currentUrl = FileUtils.getFileName(dataSourcePath);
                bundle.putString("url", currentUrl);
                VLog.v("IjkMediaPlayerLib", "the url is end ,switch next,cur is:" + currentUrl);
                EventHandler.getInstance().callback(265, bundle);
            }
            
        }
    };
    
    /**
     * 播放器缓存开始、结束及视频出像的消息回调
     */
    private OnInfoListener infoListener = new OnInfoListener() {
        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            VLog.v("IjkMediaPlayerLib", "onInfo:what:" + what + ",extra:" + extra);
            int cacheValue = 0;
            switch (what) {
            case IMediaPlayer.MEDIA_INFO_BUFFERING_START://开始缓存
                VLog.v("IjkMediaPlayerLib", "media buffering start.......");
                cacheValue = 10;// start cache now.
                break;

            case IMediaPlayer.MEDIA_INFO_BUFFERING_END://结束缓存

                VLog.i("IjkMediaPlayerLib", "media buffering end.......seekTo:" + seekPosition + " curStatus:" + playerState);
                // A seek after playback ended puts the player back into PLAYING and returns early,
                // so no 100 cache event is sent for this buffering end.
                if (seekPosition >= 0 && playerState == PlayerState.PLAYER_PLAYBACK_END) {
                    playerState = PlayerState.PLAYER_PLAYING;
                    EventHandler.getInstance().callback(260, null);
                    // 这里不应再有额外缓存动作过程
                    return false;
                } else if (playerState == PlayerState.PLAYER_PLAYING && !ijkPlayer.isPlaying()) {
                    // 缓存结束但播放器未在播放时，重启播放
                    VLog.v("IjkMediaPlayerLib", "on buffering Complete do start");
                    startPlayback(false);
                    lastStartTime = System.currentTimeMillis();
                }
                cacheValue = 100;// stop cache now.
                break;
                
            case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START://视频出像
                VLog.i("IjkMediaPlayerLib", "media video out.......");
                EventHandler.getInstance().callback(274, null);
                return false;

            default:
                return false;
            }
            sendCacheEvent(cacheValue, -1);
            return false;
        }
    };

    /**
     * A seek can leave the native player stopped while the tracked state is PLAYING; it is
     * restarted with resumed = true so the buffer gate does not pause it again.
     */
    private OnSeekCompleteListener seekCompleteListener = new OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(IMediaPlayer mp) {
            VLog.v("IjkMediaPlayerLib", "onSeekComplete");
            if (playerState == PlayerState.PLAYER_PLAYING && !ijkPlayer.isPlaying()) {
                VLog.v("IjkMediaPlayerLib", "onSeekComplete do start");
                startPlayback(true);
                lastStartTime = System.currentTimeMillis();
            }
        }
    };

    /**
     * Binds the native display whenever a surface appears. Because stop releases the player when
     * the surface goes away, play() will then return early on the null player, and only
     * setMediaPath can build a new one.
     */
    protected final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            VLog.v("IjkMediaPlayerLib", "--surfaceChanged--:width-" + width + ",height-" + height + ",format:" + format);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            VLog.v("IjkMediaPlayerLib", "--surfaceCreated--,is hold valid:"+holder.getSurface().isValid());

            surfaceReady = true;
            surfaceHolder = holder;
            if (ijkPlayer != null) {
                VLog.v("IjkMediaPlayerLib", "set display when surfaceCreated.");
                ijkPlayer.setDisplay(surfaceHolder);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            VLog.v("IjkMediaPlayerLib", "--surfaceDestroyed--");
            surfaceReady = false;
            stop();
        }
    };

    @Override
    public synchronized int setMediaPath(String path, int playType) {
        return setMediaPath(path, playType, true);
    }

    @Override
    public synchronized int setMediaPath(String path, int playType, boolean play) {
        VLog.v("IjkMediaPlayerLib", "setMediaPath:" + path);

        if (path == null || TextUtils.isEmpty(path) || path.equalsIgnoreCase("http:///203.0.113.1")
                || path.equalsIgnoreCase("http://203.0.113.1/203.0.113.1")) {
            VLog.i("IjkMediaPlayerLib", "setMediaPath is invalid:" + path);
            return -1;
        }

        if (play) {
            // 先发出缓存通知
            sendCacheEvent(0, 0);
        }

        // 异步做set，避免卡主线程
        playAsync(path, play);
        return 0;
    }

    @Override
    public void seekTo(long seekValue) {
        if (seekValue < 0) {
            VLog.v("IjkMediaPlayerLib", "seek value invalid :" + seekValue);
            return;
        }

        if (isReadyForSeek()) {
            VLog.v("IjkMediaPlayerLib", "set seekTo:" + seekValue);
            if (keepSeekPosition) {
                seekPosition = seekValue;
            }
            // 必需处于准备好时再拖动-否则丢失跳转点
            ijkPlayer.seekTo(seekValue);
        } else {
            seekPosition = seekValue;
            VLog.v("IjkMediaPlayerLib", "current is not allowed seekTo:" + seekPosition + " " + playerState);
        }
    }

    /**
     * Same set as canStart: a stopped player cannot seek.
     */
    private boolean isReadyForSeek() {
        return ijkPlayer != null && (playerState == PlayerState.PLAYER_PREPARED
                || playerState == PlayerState.PLAYER_PLAYING
                || playerState == PlayerState.PLAYER_PAUSE
                || playerState == PlayerState.PLAYER_PLAYBACK_END);
    }


    /**
     * 设置Prepare准备就绪的回调
     * @param callBack
     */
    public void setCallBack(VCallBack callBack) {
        this.callBack = callBack;
    }

    /**
     * 播放结束时的监听回调
     * @param completionListener
     */
    public void setOnCompletionListener(OnCompletionListener completionListener) {
        this.completionListener = completionListener;
    }
    /**
     * 播放发生错误时的监听回调
     * @param errorListener
     */
    public void setOnErrorListener(OnErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    /**
     * 播放到指定位置后暂停
     * @param mediaPath 播放路径
     * @param playType 播放类型
     * @param seekTime 指定位置的时间，毫秒
     */
    @Override
    public void seekToPause(String mediaPath, int playType, long seekTime) {
        VLog.v("IjkMediaPlayerLib","seekToPause:url="+mediaPath +",playType="+playType+",seekTime="+seekTime);
        seekTo(seekTime);
        if (!isReadyForSeek()) {
            // 同步准备播放
            doPlay(mediaPath, false, false);
        }

        pause();
    }

    @Override
    public boolean snapshot(String path) {
        VLog.d("IjkMediaPlayerLib","Snapshot:"+path+",surfaceview:"+surfaceView+",VideoWidth:"+getVideoWidth()+",VideoHeight:"+getVideoHeight());
        if (surfaceView == null || getVideoWidth() <= 0 || getVideoHeight() <= 0) {
            return false;
        }

        Bitmap bitmap;
        // 解码类型为2时通过MediaMetadataRetriever取帧，否则从播放器取当前帧
        if (getVideoDecoderType() == 2) {
            bitmap = captureFrameByRetriever();
        } else {
            getVideoDecoderType();
            bitmap = captureFrameFromPlayer();
        }

        if (bitmap == null) {
            VLog.v("IjkMediaPlayerLib","Snapshot get Bitmap faild!");
            return false;
        }else{
            VLog.d("IjkMediaPlayerLib","Snapshot return");
            return ImageUtils.saveBitmap(bitmap, path);
        }
    }

    @Override
    public void setAutoStart(boolean isAutoStart) {
        super.setAutoStart(isAutoStart);
    }

    @Override
    public void setMuted(boolean muted) {
        this.muted = muted;
        if (ijkPlayer != null) {
            if (muted) {
                ijkPlayer.setVolume(0,0);
            } else {
                ijkPlayer.setVolume(100,100);
            }
        }
    }

    @Override
    public void setCacheSeconds(int seconds) {
        // 变换成毫秒计量
        this.cacheTime = seconds * 1000;
        if (seconds > 0) {
            autoPlayOnBuffer = true;
        }
    }

    @Override
    public void setLooping(boolean looping) {
        if (hasValidPlayer()) {
            ijkPlayer.setLooping(looping);
        }
        this.looping = looping;
    }

    @Override
    public void setMaxCachedDuration(int seconds) {
        maxCachedDuration = seconds;
    }

    @Override
    public void initPlayer() {
        playerState = PlayerState.PLAYER_IDLE;
        videoSizeKnown = false;
        pausedByUser = false;

        if (ijkPlayer != null) {
            surfaceView.getHolder().addCallback(surfaceCallback);
            if (isSurfaceReady()) {
                VLog.v("IjkMediaPlayerLib", "set display when init.");
                surfaceHolder = surfaceView.getHolder();
                ijkPlayer.setDisplay(surfaceHolder);
            }
            ijkPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
    }

    @Override
    public long getDuration() {
        long duration = 0;
        if (isActive()) {
            duration = ijkPlayer.getDuration();
        } else {
            VLog.v("IjkMediaPlayerLib", "can't get Duration curStatus:" + playerState);
        }
        return duration;
    }

    @Override
    public synchronized void play() {
        VLog.v("IjkMediaPlayerLib", "play");
        pausedByUser = false;


        if (dataSourcePath == null || TextUtils.isEmpty(dataSourcePath)) {
            VLog.v("IjkMediaPlayerLib", "videoPath is invalid when play");
            return;
        }

        if (ijkPlayer == null) {
            VLog.v("IjkMediaPlayerLib", "ijkPlayer == null when play");
            return;
        }

        if (canStart()) {
            VLog.v("IjkMediaPlayerLib", "play start");
            startPlayback(true);
            playerState = PlayerState.PLAYER_PLAYING;
            lastStartTime = System.currentTimeMillis();
            EventHandler.getInstance().callback(260, null);
        } else {
            playAsync(dataSourcePath, false);
        }
    }

    /**
     * Pause the media player. The player state : with PLAYER_PAUSE
     */
    @Override
    public synchronized void pause() {
        pausedByUser = true;

        if (isActuallyPlaying()) {
            VLog.v("IjkMediaPlayerLib", "pause");
            ijkPlayer.pause();
            playerState = PlayerState.PLAYER_PAUSE;
            EventHandler.getInstance().callback(261, null);
        }
    }

    @Override
    public synchronized void stop() {
        VLog.v("IjkMediaPlayerLib", "stop,cur status:" + playerState);
        playerState = PlayerState.PLAYER_STOP;
        videoSizeKnown = false;
        pausedByUser = false;
        videoWidth = 0;
        videoHeight = 0;
        if (ijkPlayer != null) {
            ijkPlayer.stop();
        }
        if (surfaceHolder != null){
            surfaceHolder.removeCallback(surfaceCallback);
            surfaceHolder = null;
        }
        release(true);
    }

    @Override
    public void destroy() {
        VLog.v("IjkMediaPlayerLib", "destory");
        release(true);
    }


    @Override
    public boolean isPlaying() {
        if (ijkPlayer != null && ijkPlayer.isPlaying()) {
            VLog.v("IjkMediaPlayerLib", "isPlaying");
            playerState = PlayerState.PLAYER_PLAYING;
        }

        if (playerState == PlayerState.PLAYER_PLAYING) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isPaused() {
        return playerState == PlayerState.PLAYER_PAUSE;
    }

    @Override
    public long getCurrentPosition() {
        long currentPos = 0;
        if (isStartable()) {
            currentPos = ijkPlayer.getCurrentPosition();
        } else {
            VLog.v("IjkMediaPlayerLib", "can't get Position curStatus:" + playerState);
        }
        return currentPos;
    }

    @Override
    public int getVideoDecoderType() {
        if (ijkPlayer != null) {
            return ijkPlayer.getVideoDecoder();
        }
        return 0;
    }

    @Override
    public float getOutputFps() {
        if (ijkPlayer != null) {
            return ijkPlayer.getVideoOutputFramesPerSecond();
        }
        return 0;
    }

    @Override
    public float getDecodeFps() {
        if (ijkPlayer != null) {
            return ijkPlayer.getVideoDecodeFramesPerSecond();
        }
        return 0;
    }

    @Override
    public int getCacheSeconds() {
        // cacheTime is kept in ms.
        return cacheTime / 1000;
    }

    /**
     * 抓拍--从播放器取当前解码后的帧来实现截图功能
     * @return
     */
    private Bitmap captureFrameFromPlayer() {
        Bitmap bitmapFromPlayer = Bitmap.createBitmap(getVideoWidth(), getVideoHeight(),
                Bitmap.Config.ARGB_8888);
        if (bitmapFromPlayer != null) {
            try {
                boolean success = ijkPlayer.getCurrentFrame(bitmapFromPlayer);
                if (!success) {
                    VLog.v("IjkMediaPlayerLib", "Snapshot getBitmapBySorf getCurrentFrame faild!");
                    return null;
                } else {
                    VLog.v("IjkMediaPlayerLib", "Snapshot getBitmapBySorf ");
                    return bitmapFromPlayer;
                }
            } catch (Exception ex) {
                VLog.v("IjkMediaPlayerLib", "Snapshot getBitmapBySorf getCurrentFrame Exception!");
            }
        } else {
            VLog.v("IjkMediaPlayerLib", "Snapshot getBitmapBySorf createBitmap faild!");
        }
        return null;
    }

    /**
     * 抓拍--通过直接调用系统提供的MediaMetadataRetriever来实现截图功能
     * @return
     */
    private Bitmap captureFrameByRetriever() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
            return null;
        }
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                retriever.setDataSource(dataSourcePath, new HashMap<String,String>());
            } else {
                retriever.setDataSource(dataSourcePath);
            }
            Long posUs = ijkPlayer.getCurrentPosition() * 1000;
            VLog.v("IjkMediaPlayerLib", "Snapshot getBitmapByHard " + posUs + " " + dataSourcePath);
            bitmap = retriever.getFrameAtTime(posUs);
        } catch (IllegalArgumentException ex) {
            VLog.v("IjkMediaPlayerLib", ex.toString());
        } catch (RuntimeException ex) {
            VLog.v("IjkMediaPlayerLib", ex.toString());
        } finally {
            try {
                retriever.release();
            } catch (Exception ex) {
                VLog.v("IjkMediaPlayerLib", ex.toString());
            }
        }
        return bitmap;
    }

}
