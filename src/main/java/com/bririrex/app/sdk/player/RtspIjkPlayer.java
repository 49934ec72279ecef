/*
 * Plays a stream path through an IjkMediaPlayer onto a SurfaceView and reports buffering and state
 * changes as numbered EventHandler callbacks. setMediaPath and play pass a path to startPlayback,
 * whose VRunnable calls prepareAndStart; that method creates or resets the player, sets options
 * and the data source, and calls prepareAsync. Playback starts only after both onPrepared and
 * onVideoSizeChanged have arrived, in the second of them, which pauses instead when a pause was
 * requested. Completion, and errors with no user listener, call refresh to reopen the same path.
 * Stop and surface loss release the player, so play rebuilds it later. The public methods and the
 * player and surface callbacks share playerState, videoSizeKnown, pauseRequested and
 * dataSourcePath.
 */
package com.bririrex.app.sdk.player;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.decoder.CacheBitmap;
import com.bririrex.app.sdk.utils.decoder.IDecoderListener;
import com.bririrex.app.sdk.utils.decoder.VMediaVideoFormater;

import beltetix.tv.danmaku.ijk.media.player.IMediaPlayer;
import beltetix.tv.danmaku.ijk.media.player.IjkMediaPlayer;

import org.videolan.libvlc.EventHandler;

/**
 * Also takes decoder callbacks, which set the display size and report the first frame and a failed
 * decode exit.
 */
public class RtspIjkPlayer extends BasePlayer implements IDecoderListener {
  private static final String TAG = "RtspIjkPlayerLib";
  /**
   * Static, so it affects every instance: when true, bufferingListener pauses a running player on
   * low buffer and starts it again once the threshold is reached.
   */
  public static boolean autoRestart = false;
  protected SurfaceHolder surfaceHolder;
  private IjkMediaPlayer ijkPlayer;
  /**
   * Time of the last start; videoSizeListener uses it to start a player again that is marked
   * playing but not running, and zero turns that check off.
   */
  private long lastStartTime;
  private static long waitTooLongMs = 100;
  /**
   * Set by the size callback even when the size is zero; cleared by initPlayer, stop and release.
   */
  protected boolean videoSizeKnown = false; // 视频大小是否知道了
  private boolean pauseRequested;           // 外部调用pause接口会为true，内部pause时会false
  private IMediaPlayer.OnErrorListener userErrorListener; // error回调
  /**
   * A buffering percent at or above this counts as full; with 2, an update of 2 reports 100.
   */
  private int bufferThreshold = 2;          // 缓冲进度阈值，达到后才播放
  /**
   * Never cleared here, so the first-frame callback fires only once per instance.
   */
  private boolean firstFrameReceived = false;

  public RtspIjkPlayer(SurfaceView surfaceView,Context context) {
    super(surfaceView,context);
  }

  @Override
  public void initPlayer() {
    // Clears the state flags for a new preparation and, if a player exists, registers the surface
    // callback again and attaches a surface that is already valid, because surfaceCreated will not
    // fire for it.
    playerState = PlayerState.PLAYER_IDLE;
    videoSizeKnown = false;
    pauseRequested = false;
    if (ijkPlayer != null) {
      surfaceView.getHolder().addCallback(surfaceCallback);
      // 如果surface还在，需要设置渲染对象。
      if (isSurfaceReady()) {
        VLog.v(TAG, "set display when init.");
        surfaceHolder = surfaceView.getHolder();
        ijkPlayer.setDisplay(surfaceHolder);
      }
      //当播放器初始化，设置音频播放通道
      ijkPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }
  }

  @Override
  public synchronized int setMediaPath(String videoPath, int streamingCachingMs) {
    // Defaults to TCP, so the 0, 5 and 10 buffer progress values are reported.
    return setMediaPath(videoPath, streamingCachingMs, true);
  }

  @Override
  public synchronized int setMediaPath(String videoPath, int streamingCachingMs, boolean isTCP) {
    VLog.v(TAG, "setMediaPath:" + videoPath);
    if (videoPath == null || TextUtils.isEmpty(videoPath)) {
      VLog.i(TAG, "setMediaPath is valid:" + videoPath);
      // -1 means nothing was started; 0 means only that the work was handed off, not that playback
      // began.
      return -1;
    }
    if (isTCP)
      reportBufferProgress(0);
    startPlayback(videoPath, isTCP);
    return 0;
  }

  /**
   * Last path given to setDataSource; a new path is compared with it and with the player's own
   * source to decide whether to reset.
   */
  public String dataSourcePath = "";
  public boolean surfaceReady = false;
  /**
   * Read only by onPrepared: a value above zero is sought once after preparation and then set back
   * to -1.
   */
  public long seekPosition = -1;

  private void startPlayback(String dataSourcePath, boolean isTCP) {
    new VRunnable("do playing") {
      @Override
      public void vrun() {
        try {
          // Example: the same path again, with the player still reporting it as its source, gives
          // false, so the player is prepared again without a reset; a different path gives true.
          boolean needResetPlayback = !dataSourcePath.equals(RtspIjkPlayer.this.dataSourcePath);
          if(!needResetPlayback && ijkPlayer != null && !RtspIjkPlayer.this.dataSourcePath.equals(ijkPlayer.getDataSource())){
            needResetPlayback = true;
          }
          // isTCP only decides whether buffer progress (5, then 10) is reported.
          RtspIjkPlayer.this.prepareAndStart(dataSourcePath, isTCP,needResetPlayback);
        } catch (Exception ex) {
          VLog.e(RtspIjkPlayer.TAG, ex);
        }
      }
    }.start();
  }

  /**
   * Synchronized with the public controls, so a stop or refresh cannot release the player partway
   * through setup.
   */
  private synchronized void prepareAndStart(String videoPath, boolean isTCP, boolean needResetPlayback) {
    try {
      boolean isResetPlayback = false;
      if (ijkPlayer == null) {
        // A new player has no source yet, so the data source must be set below.
        initMediaPlayer();
        isResetPlayback = true;//初次创建播放，需要重新setDataSource
      } else {
        if(needResetPlayback) {
          // reset returns the player to idle so setDataSource is allowed again.
          ijkPlayer.reset();
          isResetPlayback = true;
        }
        initPlayer();
      }

      if (isTCP) {// 上报缓冲进度
        reportBufferProgress(5);
      }
      try {
        VLog.v(TAG, "set ijk setOption:");
        if(useHwDecode){
          ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-hevc", 1);
          ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 1);
        }
        // 48: 跳过环路滤波器（libavcodec skip_loop_filter）
        ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 48);
        // Low analyze and probe limits make the stream open after reading little data, which
        // shortens startup.
        ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzemaxduration", 100L);
        ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", 1L);
        ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 10240L);// 10k
        ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "flush_packets", 1);
        // Turns off buffering before playback and lets late frames be dropped, favoring low delay
        // over smoothness.
        ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0);
        ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1);
        ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp_transport", "tcp");
        // 配置RTSP断流重连接
        ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "reconnect", 5L);
        ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "dns_cache_clear", 1);

        // Audio is always muted here.
        ijkPlayer.setVolume(0,0);

        // The source is set only after a reset or when the path differs from the stored one or the
        // player's; otherwise the player keeps its source and is only prepared again.
        if (isResetPlayback || !videoPath.equals(dataSourcePath) || !dataSourcePath.equals(ijkPlayer.getDataSource())) {
          VLog.v(TAG, "ijkPlayer.setDataSource");
          dataSourcePath = videoPath;
          ijkPlayer.setDataSource(videoPath);
          playerState = PlayerState.PLAYER_INITED;
        }
        ijkPlayer.prepareAsync();
        playerState = PlayerState.PLAYER_PREPARING;
      } catch (IllegalStateException ex) {
        VLog.i(TAG, "reset when IllegalStateException:" + ex.toString());
        ijkPlayer.reset();
        ijkPlayer.setDataSource(dataSourcePath);
        playerState = PlayerState.PLAYER_INITED;
        ijkPlayer.prepareAsync();
        playerState = PlayerState.PLAYER_PREPARING;
      }

      VLog.v(TAG, "PLAYER_PREPARING,next  to start.");
      if (isTCP) {
        reportBufferProgress(10);
      }
    } catch (Exception e) {
      // Any other failure marks the error, releases the player, clears DebugFlags.playState and
      // sends callback 4097.
      VLog.e(TAG, "doPrepare:" + e.toString());
      playerState = PlayerState.PLAYER_ERR;
      release(true);
      DebugFlags.playState = 0;
      EventHandler.getInstance().callback(4097, null);
    }
  }

  /**
   * Leaves playerState at PLAYER_END and ijkPlayer null, so the next preparation builds a new
   * player.
   */
  private synchronized void release(boolean resetUi) {
    VLog.v(TAG, "release:" + resetUi);
    if (surfaceHolder != null) {
      surfaceHolder.removeCallback(surfaceCallback);
      surfaceHolder = null;
    }

    if (ijkPlayer != null) {
      try {
        // Pairs with native_profileBegin in initMediaPlayer.
        IjkMediaPlayer.native_profileEnd();
        ijkPlayer.release();
      } catch (Exception e) {
        VLog.e(TAG, e);
      }
      ijkPlayer = null;
    }
    playerState = PlayerState.PLAYER_END;
    videoSizeKnown = false;
    pauseRequested = false;
    videoWidth = 0;
    videoHeight = 0;
  }

  /**
   * Sent as callback 259 with key cache_value: 0, 5 and 10 during preparation, 100 once buffered,
   * or the raw percent while low.
   */
  private void reportBufferProgress(int progress) {
    Bundle bundle = new Bundle();
    bundle.putInt("cache_value", progress);
    EventHandler.getInstance().callback(259, bundle);
  }

  /**
   * 初始化mediaplayer
   */
  private void initMediaPlayer() {
    VLog.v(TAG, "init media player.");
    try {
      // setAudioStreamType and reset run before initPlayer so that initPlayer sees this new
      // player; exceptions are only logged, and if ijkPlayer stays null, prepareAndStart fails
      // into its outer catch.
      ijkPlayer = new IjkMediaPlayer();
      IjkMediaPlayer.native_profileBegin("libijkplayer.so");
      ijkPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
      ijkPlayer.reset();
      initPlayer();
      ijkPlayer.setOnVideoSizeChangedListener(videoSizeListener);
      ijkPlayer.setOnErrorListener(errorListener);
      ijkPlayer.setOnPreparedListener(preparedListener);
      ijkPlayer.setOnBufferingUpdateListener(bufferingListener);
      ijkPlayer.setOnCompletionListener(completionListener);
      ijkPlayer.setOnInfoListener(infoListener);
      ijkPlayer.setOnSeekCompleteListener(seekCompleteListener);
    } catch (Exception ex) {
      VLog.e(TAG, "initMediaplayer:" + ex.toString());
    }
  }

  /**
   * With a user listener, stop releases the player before the error is passed on; without one,
   * refresh reopens the same path. Returns false.
   */
  IMediaPlayer.OnErrorListener errorListener = new IMediaPlayer.OnErrorListener()  {
    @Override
    public boolean onError(IMediaPlayer imp, int what, int extra) {
      VLog.e(TAG, "player err:" + what + ",extra:" + extra);
      playerState = PlayerState.PLAYER_ERR;
      if( userErrorListener != null){
        stop();
        userErrorListener.onError(imp, what, extra);
      }else{
        refresh(dataSourcePath,0);
      }
      return false;
    }
  };

  private boolean canStart() {
    return ijkPlayer != null
            && (playerState == PlayerState.PLAYER_PREPARED
            || playerState == PlayerState.PLAYER_PAUSE
            || playerState == PlayerState.PLAYER_PLAYING
            || playerState == PlayerState.PLAYER_PLAYBACK_END);
  }

  /**
   * Checks only the stored state, not the native isPlaying.
   */
  private boolean isActuallyPlaying() {
    return ijkPlayer != null && playerState == PlayerState.PLAYER_PLAYING;
  }

  // 判断surface是否已经激活
  private boolean isSurfaceReady() {
    // False while the holder is still being created; true only for a valid surface, which also
    // sets surfaceReady. It never sets surfaceReady to false.
    if (surfaceView == null || surfaceView.getHolder() == null)
      return false;
    if (surfaceView.getHolder().isCreating()) {
      return false;
    } else if (surfaceView.getHolder().getSurface().isValid()) {
      surfaceReady = true;
      return true;
    }
    return false;
  }

  /**
   * The seek runs before the start. If the size is not known yet, nothing starts here and
   * videoSizeListener starts playback when the size arrives.
   */
  IMediaPlayer.OnPreparedListener preparedListener = new IMediaPlayer.OnPreparedListener() {
    @Override
    public void onPrepared(IMediaPlayer mp) {
      VLog.v(TAG, "player onPrepared seekTo:" + seekPosition);
      playerState = PlayerState.PLAYER_PREPARED;
      if(seekPosition > 0){
        VLog.v(TAG,"play seekTo:" + seekPosition);
        ijkPlayer.seekTo(seekPosition);
        seekPosition = -1;
      }
      VLog.v(TAG, "isCanStart:" + canStart() + ",isVideoSizeKnown:" + videoSizeKnown+ ",isPauseInitiative:" + pauseRequested);
      if (canStart()) {
        // 确保视频大小已知后才开始播
        if (videoSizeKnown) {
          if (pauseRequested) {
            VLog.v(TAG, "player pause...");
            ijkPlayer.pause();
            playerState = PlayerState.PLAYER_PAUSE;
            pauseRequested = false;
            EventHandler.getInstance().callback(261, null);
          } else {
            VLog.v(TAG, "player start...");
            ijkPlayer.start();
            playerState = PlayerState.PLAYER_PLAYING;
            lastStartTime = System.currentTimeMillis();
            EventHandler.getInstance().callback(260, null);
          }
        }
      }
    }
  };

  /**
   * Example with threshold 2: percent 1 on a running player reports 1 and, with autoRestart,
   * pauses it; percent 1 on a stopped player reports nothing.
   */
  IMediaPlayer.OnBufferingUpdateListener bufferingListener = new IMediaPlayer.OnBufferingUpdateListener() {
    public void onBufferingUpdate(IMediaPlayer ijkMediaPlayer, int percent) {
      if (percent >= bufferThreshold) {
        reportBufferProgress(100);
        if (autoRestart && ijkMediaPlayer != null && !ijkMediaPlayer.isPlaying()) {
          ijkMediaPlayer.start();
        }
      } else {
        if (ijkMediaPlayer != null && ijkMediaPlayer.isPlaying()) {
          reportBufferProgress(percent);
          if (autoRestart) {
            ijkMediaPlayer.pause();
          }
        }
      }
      VLog.v(TAG, "player --onBufferingUpdate--" + percent + " isplay:" + ijkMediaPlayer.isPlaying() + " " + autoRestart);
    }
  };

  IMediaPlayer.OnVideoSizeChangedListener videoSizeListener = new IMediaPlayer.OnVideoSizeChangedListener() {
    public void onVideoSizeChanged(IMediaPlayer ijkMediaPlayer, int width, int height, int sarNum, int sarDen) {
      // A zero size is only logged, but videoSizeKnown is still set below, so playback can go on
      // with the previous size.
      if (width == 0 || height == 0) {
        VLog.e(TAG, "player invalid video width(" + width + ") or height(" + height + ")");
      } else {
        VLog.v(TAG, "player vvideo width(" + width + ") or height(" + height + ")");
        videoWidth = width;
        videoHeight = height;
        displayWidth = width;//设置实际图像宽、高
        displayHeight = height;
      }
      videoSizeKnown = true;
      resizeSurface();//设置渲染视图大小
      VLog.v(TAG, "isCanStart:" + canStart() + ",isVideoSizeKnown:" + videoSizeKnown + ",isPauseInitiative" + pauseRequested);

      if (canStart()) {
        if (playerState == PlayerState.PLAYER_PREPARED) {
          if (pauseRequested) {
            VLog.v(TAG, "player pause...");
            ijkPlayer.pause();
            playerState = PlayerState.PLAYER_PAUSE;
            pauseRequested = false;
            EventHandler.getInstance().callback(261, null);
          } else {
            VLog.v(TAG, "player start...");
            ijkPlayer.start();
            lastStartTime = System.currentTimeMillis();
            playerState = PlayerState.PLAYER_PLAYING;
            EventHandler.getInstance().callback(260, null);
          }
        } else {
          // Example: started at time t, a size update 150 ms later finds the native player not
          // running, so it is started again; lastStartTime becomes 0, so this happens once per
          // start.
          if (playerState == PlayerState.PLAYER_PLAYING
                  && lastStartTime > 0
                  && !ijkPlayer.isPlaying()
                  && System.currentTimeMillis() - lastStartTime > waitTooLongMs) {
            lastStartTime = 0;
            VLog.v(TAG, "player start when wait too long");
            ijkPlayer.start();
          }
        }
      }
    }
  };

  /**
   * The end of the stream counts as a break: the same path is released and opened again.
   */
  private IMediaPlayer.OnCompletionListener completionListener = new IMediaPlayer.OnCompletionListener() {
    public void onCompletion(IMediaPlayer iMediaPlayer) {
      playerState = PlayerState.PLAYER_PLAYBACK_END;
      VLog.v(TAG, "player --onCompletioned--");
      refresh(dataSourcePath,0);
    }
  };

  private IMediaPlayer.OnInfoListener infoListener = new IMediaPlayer.OnInfoListener() {
    @Override
    public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
      VLog.i(TAG, "onInfo:what:" + what + ",extra:" + extra);
      if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_START) {
        VLog.i(TAG, "media buffering start.......");
      } else if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_END) {
        reportBufferProgress(100);
        VLog.i(TAG, "media buffering end.......");
        if(playerState == PlayerState.PLAYER_PLAYING && !ijkPlayer.isPlaying()){
          VLog.v(TAG,"on buffering Complete do start");
          ijkPlayer.start();
          lastStartTime = System.currentTimeMillis();
        }
      } else if (what == IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
        VLog.i(TAG, "media video out.......");
        EventHandler.getInstance().callback(274,null);
      }
      return false;
    }
  };

  private IMediaPlayer.OnSeekCompleteListener seekCompleteListener = new IMediaPlayer.OnSeekCompleteListener() {
    @Override
    public void onSeekComplete(IMediaPlayer iMediaPlayer) {
      VLog.v(TAG, "onSeekComplete");
      try{
        VLog.v(TAG, "player --onCompletioned--loop:"+ijkPlayer.isLooping());
        // Playback goes on from the new position on the prepared player: one marked playing but
        // not running is started again. The stream is not prepared again, which would drop the seek.
        if (playerState == PlayerState.PLAYER_PLAYING && !ijkPlayer.isPlaying()) {
          ijkPlayer.start();
        }
      } catch (PlayerException e) {
        e.printStackTrace();
      }
    }
  };

  protected final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
      VLog.v(TAG, "--surfaceChanged--:width-" + width + ",height-" + height + ",format:" + format);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
      VLog.v(TAG, "--surfaceCreated--,is hold valid:" + holder.getSurface().isValid());
      surfaceReady = true;
      surfaceHolder = holder;
      if(ijkPlayer != null) {
        VLog.v(TAG, "set display when surfaceCreated.");
        ijkPlayer.setDisplay(surfaceHolder);
      }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
      VLog.v(TAG, "--surfaceDestroyed--");
      surfaceReady = false;
      stop();
    }
  };

  @Override
  public long getCurrentPosition() {
    return 0;
  }

  @Override
  public long getDuration() {
    return 0;
  }

  @Override
  public synchronized void play() {
    VLog.v(TAG, "play");
    // Clears a pending pause. An empty path returns at once; a released player, or one that cannot
    // start yet, is prepared again from dataSourcePath without buffer progress reports.
    pauseRequested = false;
    if (dataSourcePath == null || TextUtils.isEmpty(dataSourcePath)) {
      VLog.v(TAG, "videoPath is invalid when play");
      return;
    }
    if (ijkPlayer == null ) {
      // Released by stop (the surface went away): the last path is prepared on a new player.
      VLog.v(TAG, "ijkPlayer == null when play");
      startPlayback(dataSourcePath,false);
      return;
    }
    if (canStart()) {
      VLog.v(TAG, "play start");
      ijkPlayer.start();
      playerState = PlayerState.PLAYER_PLAYING;
      lastStartTime = System.currentTimeMillis();
      EventHandler.getInstance().callback(260, null);
    } else {
      // Covers states such as preparing, stopped or error, where start is not allowed.
      startPlayback(dataSourcePath,false);
    }
  }

  @Override
  public void seekTo(long position) {

  }

  @Override
  public synchronized void pause() {
    // The flag stays set when nothing is playing, so the next start after preparation pauses
    // instead and then clears it.
    pauseRequested = true;
    if (isActuallyPlaying()) {
      VLog.v(TAG, "pause");
      ijkPlayer.pause();
      playerState = PlayerState.PLAYER_PAUSE;
      EventHandler.getInstance().callback(261, null);
    }
  }

  @Override
  public synchronized void stop() {
    VLog.v(TAG, "stop,cur status:" + playerState);
    // 允许多次调用stop
    playerState = PlayerState.PLAYER_STOP;
    videoSizeKnown = false;
    pauseRequested = false;
    videoWidth = 0;
    videoHeight = 0;

    if (ijkPlayer != null) {
      ijkPlayer.stop();
    }

    if (surfaceHolder != null) {
      surfaceHolder.removeCallback(surfaceCallback);
      surfaceHolder = null;
    }
    release(true);
  }

  @Override
  public void destroy() {
    VLog.v(TAG, "destory");
    release(true);
  }

  @Override
  public boolean isPlaying() {
    // A running native player moves the state to PLAYING; otherwise the stored state is returned,
    // so a player marked PLAYING but stalled still reports true.
    boolean res = ijkPlayer == null ? false : ijkPlayer.isPlaying();
    if (res) {
      VLog.v(TAG, "isPlaying");
      playerState = PlayerState.PLAYER_PLAYING;
    }
    return playerState == PlayerState.PLAYER_PLAYING;
  }

  @Override
  public boolean isPaused() {
    return playerState == PlayerState.PLAYER_PAUSE? true : false;
  }

  @Override
  public boolean snapshot(String snapshotPath) {
    VLog.d(TAG, "Snapshot:"+snapshotPath+",surfaceview:"+surfaceView+",VideoWidth:"+getVideoWidth()+",VideoHeight:"+getVideoHeight());
    return false;
  }

  @Override
  public void setFullscreen(boolean isFullscreen) {
    super.setFullscreen(isFullscreen);
  }

  /**
   * 设置恢复播放地址
   */
  public synchronized void refresh(String mediaPath, int streamingCachingMs) {
    VLog.v(TAG, "refresh;" + mediaPath);
    pauseRequested = false;
    release(true);
    try {
      setMediaPath(mediaPath, streamingCachingMs);
    } catch (PlayerException e) {
      VLog.e(TAG, e);
    }
  }

  @Override
  public int getVideoDecoderType() {
    if(ijkPlayer != null){
      // Each getter in this group returns 0 while no player exists.
      return ijkPlayer.getVideoDecoder();
    }
    return 0;
  }

  @Override
  public float getOutputFps() {
    if(ijkPlayer != null){
      return ijkPlayer.getVideoOutputFramesPerSecond();
    }
    return 0;
  }

  @Override
  public float getDecodeFps() {
    if(ijkPlayer != null){
      return ijkPlayer.getVideoDecodeFramesPerSecond();
    }
    return 0;
  }

  @Override
  public void onDecodeFristFrame(CacheBitmap cacheBitmap) {
    // Sends callback 0 and marks the state as playing the first time a frame is decoded.
    if(!firstFrameReceived){
      firstFrameReceived =  true;
      playerState = PlayerState.PLAYER_PLAYING;
      VLog.v(TAG,"the tcp first frame is come.");
      EventHandler.getInstance().callback(0, null);
    }
  }

  @Override
  public void formatChanged(VMediaVideoFormater formater) {
    displayHeight = formater.height;
    displayWidth = formater.width;
    // 把分辨率向上对齐到16的倍数
    int yWidth = displayWidth;
    int yHeight = displayHeight;
    // Rounds each side up to a multiple of 16, for example 1080 to 1088, while 1920 stays.
    // displayWidth and displayHeight keep the real size.
    yWidth = yWidth % 16 == 0 ? yWidth : yWidth + (16 - yWidth % 16);
    yHeight = yHeight % 16 == 0 ? yHeight : yHeight + (16 - yHeight % 16);
    videoWidth = yWidth;
    videoHeight = yHeight;
    // Scales are set to 1 so resizeSurface uses the aligned size unchanged.
    widthScale = 1;
    heightScale = 1;
    resizeSurface();//设置渲染视图大小
  }

  @Override
  public void decodeEnd(int result) {
    // A non-zero result sends callback 266 with isOutFromRtspIJK set to true; a normal exit sends
    // nothing.
    if(result != 0){//0表示正常的解码退出
      Bundle bundle = new Bundle();
      bundle.putBoolean("isOutFromRtspIJK", true);
      EventHandler.getInstance().callback(266, bundle);
    }
  }
}
