/*
 * Plays a live video stream from a network address: a TCP or UDP connection feeds received data
 * through a FrameDataHandler to the decoder, which a DecoderThread runs. With hardware decoding
 * the decoder renders straight to the SurfaceView's Surface. With software decoding a
 * RefreshFrameThread draws cached bitmaps from the decoder onto the surface, paces itself, and
 * asks the decoder to drop images when its cache grows. setMediaPath connects on a background task
 * after stopping any earlier session, and relies on initPlayer having made the decoder and
 * connection. Failures reach EventHandler as code 266, and the first decoded frame as code 0.
 */
package com.bririrex.app.sdk.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.bririrex.app.sdk.transport.ConnectionFactory;
import com.bririrex.app.sdk.transport.StreamConnection;
import com.bririrex.app.sdk.transport.exception.ConnectionException;
import com.bririrex.app.sdk.transport.model.ConnectionInfo;
import com.bririrex.app.sdk.player.util.ImageUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VThreadUtil;
import com.bririrex.app.sdk.utils.VTimer;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.decoder.AbsH264Decoder;
import com.bririrex.app.sdk.utils.decoder.CacheBitmap;
import com.bririrex.app.sdk.utils.decoder.DecoderThread;
import com.bririrex.app.sdk.utils.decoder.IDecoderListener;
import com.bririrex.app.sdk.utils.decoder.VMediaVideoFormater;

import java.util.TimerTask;

import org.videolan.libvlc.EventHandler;

public class TcpDirectMediaPlayer extends BasePlayer implements IDecoderListener {

	private final static String TAG = "TcpDirectMediaPlayer";

	/**
	 * Created on the first initPlayer call, as TCP or UDP by PlayerConfig.isTcpMode, and reused by
	 * later setMediaPath calls; the background connect work also locks on it.
	 */
	private StreamConnection connection;
	/**
	 * Made by DecoderFactory in initPlayer; isHwDecode chooses between rendering to the Surface
	 * and the bitmap refresh path.
	 */
	public AbsH264Decoder decoder;
	/**
	 * Exists only for software decoding; pause and stop wake it and drop the reference, so the
	 * next play or first frame starts a new thread.
	 */
	private RefreshFrameThread refreshThread;
	private DecoderThread decodeThread;
	private VTimer refreshTimer;
	protected Rect surfaceRect = new Rect();
	/**
	 * Lets onDecodeFristFrame fire its event once per session; stop and destroy clear it.
	 */
	private boolean firstFrameShown = false;
	public boolean paused = false;
	private boolean started = false;
	/**
	 * Set by the surface callbacks and by isSurfaceReady; the refresh thread draws only while it
	 * is true.
	 */
	public boolean surfaceCreated = false;
	//是否销毁播放器
	public boolean destroyed = false;
	/** The picture last taken to be drawn, which snapshot saves. */
	private Bitmap shownBitmap;

	public TcpDirectMediaPlayer(SurfaceView surfaceView, Context context) {
		super(surfaceView, context);
		// The callback is added to the holder in initPlayer and removed in destroy. Losing the
		// surface marks the player destroyed and stops it, which also ends the hardware-decode
		// wait loop in setMediaPath.
		surfaceCallback = new SurfaceHolder.Callback() {

			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				VLog.v(TAG, "--surfaceCreated-- " + holder.getSurface().isValid());
				surfaceCreated = true;
				if(decoder != null && decoder.isHwDecode()) {
					holder.getSurface().isValid();
				}
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				VLog.v(TAG, "--surfaceChanged--:width-" + width + ",height-" + height +
						",format:"+format+"mSurfaceView.getWidth():"+surfaceView.getWidth()+",mSurfaceView.getHeight():"+surfaceView.getHeight());
				// Bitmaps are scaled into this rect when drawn, so it tracks the surface size.
				// Clearing redrawPending lets the refresh thread draw at once instead of skipping.
				surfaceRect.set(0, 0, width, height);
				redrawPending = false;
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				surfaceCreated = false;
				VLog.v(TAG, "--surfaceDestroyed--");
				destroyed = true;
				stop();
			}
		};
	}

	/**
	 * useHwDecode is read when initPlayer creates the decoder, so it must be set before initPlayer
	 * runs.
	 */
	public TcpDirectMediaPlayer(SurfaceView surfaceView, Context context, boolean useHwDecode) {
		this(surfaceView, context);
		this.useHwDecode = useHwDecode;
	}

	/**
	 * Returns false while the holder is still creating its surface. When the Surface is valid it
	 * also sets surfaceCreated, which covers a surface that existed before the callback was added.
	 */
	private  boolean isSurfaceReady(){
		if(surfaceView == null || surfaceView.getHolder() == null) {
			return false;
		}
		if(surfaceView.getHolder().isCreating()) {
			return false;
		}
		if(surfaceView.getHolder().getSurface().isValid()) {
			VLog.v(TAG, "mSurfaceView.isValid=true");
			surfaceCreated = true;
			return  true;
		}
		return false;
	}

	/**
	 * Returns 0 at once and makes the connection on a background task. A software decoder that is
	 * not inited is rebuilt here by initPlayer; a hardware decoder is rebuilt in the task once the
	 * surface is valid. In UDP mode a positive avDataPort overrides the default port, while TCP
	 * mode uses the fixed TCP port.
	 */
	@Override
	public int setMediaPath(String ipAddr, int conType) {
		if(decoder != null && !decoder.isInited && !decoder.isHwDecode()) {
			initPlayer();
		}
		final ConnectionInfo conInfo = new ConnectionInfo();
		conInfo.ipAddr = ipAddr;
		if (PlayerConfig.isTcpMode){
			conInfo.port = VPlayerConst.tcpPort;
		}else{
			conInfo.port = avDataPort > 0 ? avDataPort:VPlayerConst.avDataPort;
		}
		VLog.v(TAG, "LIVE set media:" + ipAddr + ", connInfo.ipAddr = " + conInfo.ipAddr + ", connInfo.port = " + conInfo.port + ", VPlayerConst.avDataPort = " + VPlayerConst.avDataPort + ", avDataPort = " + avDataPort);
		playerState = PlayerState.PLAYER_PREPARING;
		// Cleared so the hardware-decode wait loop below can run; destroy or surfaceDestroyed sets
		// it again to end that loop.
		destroyed = false;
		AsyncTask task = new AsyncTask() {

			@Override
			protected Object doInBackground(Object[] params) {
				return doWork(params);
			}

			@Override
			protected void onPostExecute(Object result) {
				handleResult((Void) result);
			}

			protected Void doWork(Object... params) {
				try {
					// Stops any earlier session first, so its connection, decode thread and
					// refresh thread are gone before new ones start.
					synchronized (connection) {
						stop();
						if(decoder != null && decoder.isHwDecode()) {
							VLog.v(TAG, "@@@@@@@@@@@@ surface is valid:" + surfaceView.getHolder().getSurface().isValid());
							if(destroyed) {
								return null;
							}
							// Polls every 20 ms until the Surface is valid, because the hardware
							// decoder is given it right after. destroyed is checked again after
							// the loop, so a teardown during the wait returns without starting
							// anything.
							while (!destroyed && !surfaceView.getHolder().getSurface().isValid()) {
								VThreadUtil.sleep(20);
							}
							if(destroyed) {
								return null;
							}
							initPlayer();
							VLog.v(TAG, "decoder setSurface");
							decoder.setSurface(surfaceView.getHolder().getSurface());
							decoder.setDecoderListener(TcpDirectMediaPlayer.this);
						}
						// The handler is bound again because initPlayer above may have replaced
						// the decoder. Receiving starts before the decode thread is created.
						connection.setDataHandler(new FrameDataHandler(decoder));
						connection.init(conInfo);
						connection.start();

						decodeThread = new DecoderThread("decode_thread", decoder);
						decodeThread.setPriority(Thread.NORM_PRIORITY + 5);
						decodeThread.start();

						playerState = PlayerState.PLAYER_PREPARING;
					}
				} catch (Exception e) {
					// After stopping, a hardware decoder is ended and hwDecodeStatus is reset to
					// 0, with any error from decodeEnd ignored. The failure is then reported as
					// event 266.
					stop();
					// 如果解码线程没启动就停止解码器
					if (decodeThread == null && decoder != null && decoder.isHwDecode()) {
						PlayerConfig.hwDecodeStatus = 0;
						try {
							decoder.decodeEnd(0);
						} catch (Exception e1) {
						}
					}
					VLog.e(TAG, e);
					Bundle bundle = new Bundle();
					bundle.putBoolean("isOutFromVlc", true);
					EventHandler.getInstance().callback(266, bundle);
				}
				return null;
			}

			protected void handleResult(Void result) {
			}
		};
		SystemUtils.asyncTaskExec(task);

		return 0;
	}

	@Override
	public void seekTo(long posTime) {
	}

	/**
	 * Saves the bitmap the refresh thread last took, so it only works on the software path.
	 * Returns false before any frame, on a recycled bitmap, or when the save fails.
	 */
	@Override
	public boolean snapshot(String path) {
		Bitmap bitmap = shownBitmap;
		return bitmap != null && !bitmap.isRecycled() && ImageUtils.saveBitmap(bitmap, path);
	}

	@Override
	public boolean canPlayUrl(String mrl) {
		return false;
	}

	/**
	 * Called by the decoder. A nonzero code reports event 266 with the current connection's
	 * address and port when known; 0 is ignored.
	 */
	@Override
	public void decodeEnd(int directErr) {
		if(directErr != 0){
			Bundle bundle = new Bundle();
			bundle.putBoolean("isOutFromVlc", true);
			if(connection != null && connection.getConInfo() != null){
				ConnectionInfo con = connection.getConInfo();
				bundle.putString("playingurl", con.ipAddr);
				bundle.putInt("playingport", con.port);
			}
			EventHandler.getInstance().callback(266, bundle);
		}
	}

	/**
	 * Rounds each dimension up to a multiple of 8; for example a height of 270 has remainder 6 and
	 * becomes 272, while 1280 stays 1280. Then it resets both scales to 1 and resizes the surface.
	 */
	@Override
	public void formatChanged(VMediaVideoFormater videoFormat) {
		videoHeight = videoFormat.height;
		videoWidth = videoFormat.width;
		// 宽高按8对齐
		alignedWidth = videoWidth + (videoWidth % 8 == 0 ? 0 : (8 - videoWidth % 8));
		alignedHeight = videoHeight + (videoHeight % 8 != 0 ? (8 - videoHeight % 8) : 0);
		widthScale = 1;
		heightScale = 1;
		resizeSurface();
	}

	/**
	 * Registers the surface callback, then creates and inits a new decoder on each call, but
	 * creates the connection only once. The data handler is bound again so that received data
	 * reaches the new decoder.
	 */
	@Override
	public void initPlayer() {
		VLog.v(TAG, "init");
		surfaceView.getHolder().addCallback(surfaceCallback);
		isSurfaceReady();

		decoder = DecoderFactory.create(context, useHwDecode);
		decoder.init();
		decoder.setDecoderListener(this);
		//还没实例化连接则提前实例化
		if (connection == null){
			if (PlayerConfig.isTcpMode){
				connection = ConnectionFactory.create(ConnectionFactory.TYPE_TCP);
			}else{
				connection = ConnectionFactory.create(ConnectionFactory.TYPE_UDP);
			}
		}
		connection.setDataHandler(new FrameDataHandler(decoder));
	}

	@Override
	public long getDuration() {
		return 0;
	}

	/**
	 * The refresh thread gets a raised priority so drawing keeps pace with decoding. The state
	 * becomes playing even before any frame has arrived.
	 */
	@Override
	public void play() {
		VLog.v(TAG, "play");
		// 硬解不需要刷新
		// The first frame may already have started the thread.
		if(decoder != null && !decoder.isHwDecode() && refreshThread == null) {
			refreshThread = new RefreshFrameThread("frame_refresh");
			refreshThread.setPriority(Thread.NORM_PRIORITY + 3);
			refreshThread.start();
		}
		playerState = PlayerState.PLAYER_PLAYING;
	}

	/**
	 * Ends the refresh thread, so drawing stops while the connection and decode thread keep
	 * running.
	 */
	@Override
	public void pause() {
		VLog.v(TAG, "pause");
		paused = true;
		if (refreshThread != null) {
			refreshThread.wakeUp();
			refreshThread = null;
		}
		playerState = PlayerState.PLAYER_PAUSE;
	}

	/**
	 * Stops the connection, wakes the refresh thread so its loop ends, asks the decode thread to
	 * stop, and removes pending message 1 from the handler. The decoder object is not ended here,
	 * so a later setMediaPath can start again with it.
	 */
	@Override
	public void stop() {
		VLog.v(TAG, "stop");
		if(connection != null) {
			try {
				connection.stop(false);
			} catch (ConnectionException e) {
				e.printStackTrace();
			}
		}
		if (refreshThread != null) {
			refreshThread.wakeUp();
			refreshThread = null;
		}
		if (decodeThread != null) {
			decodeThread.stopDecode();
			decodeThread = null;
		}
		playerState = PlayerState.PLAYER_IDLE;
		firstFrameShown = false;
		handler.removeMessages(1);
	}

	/**
	 * Unlike stop, also detaches the surface callback and ends an inited hardware decoder,
	 * ignoring errors. Setting destroyed makes a pending setMediaPath task return early.
	 */
	@Override
	public void destroy() {
		VLog.v(TAG, "destory");
		destroyed = true;
		stop();
		if(surfaceView != null) {
			surfaceView.getHolder().removeCallback(surfaceCallback);
		}
		if (decoder != null && decoder.isHwDecode() && decoder.isInited) {
			VLog.v(TAG, "decodeThread==null,decoder decodeEnd");
			try {
				decoder.decodeEnd(0);
			} catch (Exception e) {
			}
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
	public long getCurrentPosition() {
		return 0;
	}
	
	/**
	 * Acts once per session: it marks the state as playing, reports event 0, and starts the
	 * refresh thread for software decoding if play has not already done so.
	 */
	@Override
	public void onDecodeFristFrame(CacheBitmap cmap) {
		if(!firstFrameShown) {
			firstFrameShown = true;
			playerState = PlayerState.PLAYER_PLAYING;
			VLog.v(TAG, "the tcp first frame is come.");
			EventHandler.getInstance().callback(0, null);
			if(refreshThread == null && decoder != null && !decoder.isHwDecode()) {
				refreshThread = new RefreshFrameThread("frame_refresh");
				refreshThread.setPriority(Thread.NORM_PRIORITY + 3);
				refreshThread.start();
			}
		}
	}
	/**
	 * Counts drawn frames in debug mode; the per-second timer logs it and resets it to 0.
	 */
	private int refreshCount;
	//绘制解码出来的图片线程
	private class RefreshFrameThread extends Thread {

		// True from creation, so a stop requested before run() begins is not overwritten.
		private volatile boolean running = true;
		/**
		 * wait and notify both go through this lock, so wakeUp can cut short the 5 ms idle wait.
		 */
		private Object lockObj = new Object();

		public RefreshFrameThread(String name) {
			super(name);
		}

		/**
		 * running is cleared before notifying, so a waiting loop wakes and exits at its next
		 * check.
		 */
		public void wakeUp() {
			running = false;
			synchronized (lockObj) {
				lockObj.notify();
			}
		}

		@Override
		public void run() {
			VLog.v(TAG, "RefreshFrameThread started...");
			long wTime = 0;
			long stTime = System.currentTimeMillis();
			CacheBitmap cmap = null;
			Canvas canvas = null;
			long passStart;
			// Each pass takes at most one bitmap and draws it. It then waits, or asks for drops,
			// depending on how full the decoder's cache is.
			while (running) {
				passStart = System.currentTimeMillis();
				cmap = decoder.getShowCacheBitmap();
				if(PlayerConfig.isDebug) {
					Log.v(TAG, "getShowCacheBitmap cost = " + (System.currentTimeMillis() - passStart)
							          + ", cmap == null : " + (cmap == null));
				}

				// 没有需要刷新的图像
				if (cmap == null) {
					// With no new image, waits up to 5 ms or until woken, then tries again.
					try {
						synchronized (lockObj) {
							lockObj.wait(5);
						}
					} catch (InterruptedException e) {
					}
					continue;
				}
				// Kept for snapshot before drawing, even if this pass ends up skipping the draw.
				shownBitmap = cmap.bitmap;
				try {
					if (surfaceCreated) {
						// 等待重绘时最多跳过6次绘制
						if (redrawPending && skipCount < 6) {
							// Each skipped pass counts up, so the seventh pending pass forces a
							// draw. A canvas held from an earlier pass is posted before a new one
							// is locked.
							skipCount++;
						} else {
							skipCount = 0;
							redrawPending = false;
							if(canvas!=null){
								surfaceView.getHolder().unlockCanvasAndPost(canvas);
							}

							if (surfaceView.getHolder().getSurface().isValid()) {
								canvas = surfaceView.getHolder().lockCanvas();
								if (canvas != null) {
									if(cmap!=null&&cmap.bitmap!=null&&!cmap.bitmap.isRecycled()){
										long drawStart = System.currentTimeMillis();
										canvas.drawBitmap(cmap.bitmap, null, surfaceRect, null);
										if(PlayerConfig.isDebug) {
											Log.v(TAG, "cmap.dts " + " drawBitmap=" + (System.currentTimeMillis() - drawStart));
										}
										// Marks the cache slot reusable and lowers the decoder's
										// count of images waiting to be shown, which drives the
										// pacing below.
										cmap.isFree = true;
										decoder.validCacheBitmapNum--;
										if(PlayerConfig.isDebug) {
											refreshCount++;
											Log.v(TAG, "cmap.dts" + "=" + cmap.dts + ", wTime = " + wTime
													           + ", drawBitmap cost = " + (System.currentTimeMillis() - passStart));
										}
									}
									// If redrawPending was set again meanwhile, the canvas stays
									// locked. It is then posted on the next drawn pass or when the
									// loop ends.
									if(surfaceCreated && !redrawPending) {
										surfaceView.getHolder().unlockCanvasAndPost(canvas);
										canvas = null;
									}
								}
							} else {
								if(PlayerConfig.isDebug) {
									Log.v(TAG, "mSurfaceView.getHolder().getSurface().isValid()");
								}
							}
						}
					}
					synchronized (lockObj) {
						//根据缓存里的图片数量决定动态调整刷新间隔
						if(decoder.validCacheBitmapNum < lowWaterMark && decoder.validCacheBitmapNum >= 0) {
							// Example: with a frameInterval of 40 ms and a 15 ms pass, a low cache
							// gives 10 + 25 = 35 ms of wait, a normal one 25 ms, and a full one 22
							// ms. A negative result means the pass ran over its interval.
							wTime = 10;
						}else if (decoder.validCacheBitmapNum > highWaterMark){
							wTime = -3;
						}else {
							wTime = 0;
						}
						wTime += frameInterval - (System.currentTimeMillis() - passStart);
						//在解码图片的帧率很低时，主要是根据wTime让渲染图片的帧率保持稳定
						if (wTime > 0) {
							if(PlayerConfig.isDebug) {
								Log.v(TAG, "before lockObj.wait wTime = " + wTime);
							}
							// Spins on the clock instead of sleeping, for wTime and at most 1000
							// ms, while holding lockObj.
							long t0 = System.currentTimeMillis();
								//忙等待，最长1000ms
								while (System.currentTimeMillis() - t0 < wTime && System.currentTimeMillis() - t0 <= 1000) {
								}
							if(PlayerConfig.isDebug) {
								Log.v(TAG, "after lockObj.wait wTime = " + wTime
										+ " cost:" + (System.currentTimeMillis() - t0));
							}
						} else if (wTime < -20) {  //在解码图片的帧率很高时通过丢弃图片的方式减少缓存，用于减少延时
							/* means it's too busy to show frame, some frames should be dropped*/
							if(decoder.validCacheBitmapNum >= 5) {
								// More than 20 ms behind with at least five cached images drops at
								// once. From 11 to 20 ms behind it takes three counted slow
								// passes, and from 6 to 10 ms four, before isNeedDropImage is set.
								decoder.refrshBitmapSlowNum = 0;
								decoder.isNeedDropImage = true;
								if(PlayerConfig.isDebug) {
									Log.v(TAG, "show slow wTime 111 = " + wTime + ", need drop image.");
								}
							}
						} else if (wTime < -10) {
							if(decoder.validCacheBitmapNum >= 5) {
								decoder.refrshBitmapSlowNum++;
								if (decoder.refrshBitmapSlowNum >= 3) {
									decoder.refrshBitmapSlowNum = 0;
									decoder.isNeedDropImage = true;
									if(PlayerConfig.isDebug) {
										Log.v(TAG, "show slow wTime 222 = " + wTime + ", need drop image.");
									}
								}
							}
						} else if (wTime < -5) {
							if(decoder.validCacheBitmapNum >= 5) {
								decoder.refrshBitmapSlowNum++;
								if (decoder.refrshBitmapSlowNum >= 4) {
									decoder.refrshBitmapSlowNum = 0;
									decoder.isNeedDropImage = true;
									if(PlayerConfig.isDebug) {
										Log.v(TAG, "show slow wTime 333 = " + wTime + ", need drop image.");
									}
								}
							}
						}
					}//end synchronized
				} catch (Exception e) {
					VLog.e(TAG, e);
				}
				finally {
					// When counting is on, the first pass creates this timer. It logs refreshCount
					// and resets it every second until the thread exits.
					if(PlayerConfig.isCountRefresh) {
						if(refreshTimer == null) {
							refreshTimer = new VTimer("log_refresh_num");
							refreshTimer.schedule(new TimerTask() {
								@Override
								public void run() {
									if(PlayerConfig.isDebug) {
										Log.e(TAG, "refreshNum num = " + refreshCount
										                   + ", validCacheBitmapNum = "
										                   + decoder.validCacheBitmapNum);
									}
									refreshCount = 0;
								}
							}, 1000, 1000);
						}
					}
				}
				if(PlayerConfig.isDebug) {
					Log.v(TAG, "runOneRoune cost = " + (System.currentTimeMillis() - passStart));
				}
			}
			// A canvas kept locked for a pending redraw is posted, so the surface is not left locked.
			if(canvas!=null){
				surfaceView.getHolder().unlockCanvasAndPost(canvas);
			}
			VLog.v(TAG, "RefreshFrameThread exit...");
			// The timer is cancelled only when this thread exits.
			if(PlayerConfig.isCountRefresh && refreshTimer != null) {
				VLog.v(TAG, "destory countRefreshFrameTimer.cancel() ");
				refreshTimer.cancel();
				refreshTimer = null;
			}
		}
	}
}
