/*
 * Binds the player screen's controls (play/pause button, seek bar, snapshot and record buttons,
 * battery and clock readout, hint text) and drives them through one WeakRefHandler that handles
 * both player notifications and the class's own timed messages. Two loops re-post themselves on
 * that handler: MSG_REFRESH_OSD keeps the play icon in step and hides idle controls, and
 * MSG_HEARTBEAT_TICK polls the player position and reports time through onTimeChanged. The EVENT_
 * cases set the player status and the button from playback events, and every message is then
 * passed to the subclass's handlePlayerMessage. bindViews must run before the view-touching
 * methods, and it calls the subclass's initPlayer only after every view is bound.
 */
package com.bririrex.app.ui.player;

import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cam.selvonia_app.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkContext;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.location.model.GpsPoint;
import com.bririrex.app.sdk.bz.network.NetworkDelegate;
import com.bririrex.app.sdk.handler.WeakRefHandler;
import com.bririrex.app.sdk.invoke.Callback;
import com.bririrex.app.sdk.invoke.InvokeCallback;
import com.bririrex.app.sdk.media.config.PlayMode;
import com.bririrex.app.sdk.player.BasePlayer;
import com.bririrex.app.sdk.player.BasePlayer.PlayerState;
import com.bririrex.app.sdk.player.PlayerException;
import com.bririrex.app.sdk.player.SegmentPlayer;
import com.bririrex.app.sdk.pref.PreferenceStore;
import com.bririrex.app.sdk.upgrade.DeviceUpgradeChecker;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.activity.AbsPlayerActivity;
import com.bririrex.app.ui.handlerview.ddsport.SportHandlerMgr;
import com.bririrex.app.ui.util.DimenUtils;
import com.bririrex.app.ui.util.ToastUtils;
import com.bririrex.app.ui.widget.dialog.LoadingDialog;
import com.bririrex.app.ui.widget.seekbar.TimeCropSeekBar;

import org.videolan.libvlc.EventHandler;

/**
 * mediaPlayer 相关控制
 */
public abstract class PlayerController extends BasePlayerController implements View.OnClickListener {

	/**
	 * MSG_ codes are posted by this class to its own handler; EVENT_ codes are handled as player
	 * notifications that change the player status and button.
	 */
	private static final int MSG_UPDATE_STATE       = 0;
	private static final int MSG_SEEK_TIME          = 2;
	private static final int MSG_REFRESH_OSD        = 3;
	private static final int MSG_HIDE_HINT          = 4;
	private static final int MSG_SHOW_HINT          = 5;
	private static final int EVENT_PLAYING          = 260;
	private static final int EVENT_PAUSED           = 261;
	private static final int EVENT_STOPPED          = 262;
	private static final int EVENT_END_REACHED      = 265;
	private static final int EVENT_ERROR            = 266;
	private static final int EVENT_POSITION_CHANGED = 268;
	private static final int EVENT_UNSUPPORTED      = 4097;
	/**
	 * Drives the heartbeat loop, which re-posts this message every refreshDelay ms until
	 * resetHeartbeat removes it.
	 */
	private static final int MSG_HEARTBEAT_TICK     = 4370;

	private   View                       titleBackButton;
	protected SeekBar                    timeSeekBar;
	protected ImageView                  playPauseButton;
	public    ImageView                  fullScreenButton;
	protected LoadingDialog              dialog;
	public    SportHandlerMgr            sportView;
	protected PlayerFrameLayout          frameLayout;
	protected View                       cropLayout;
	protected TimeCropSeekBar            timeCropSeekBar;
	protected TextView                   seekTimeText, titleText;
	protected ImageView                  snapshotButton, recordButton;
	private   TextView                   controlHintText;
	private   ImageView                  batteryLevelImage, chargingImage;
	private   TextView                   batteryLevelText, clockText;
	private   View                       timeBatteryLayout     ;
	
	/**
	 * Counts MSG_REFRESH_OSD ticks since the last user action; clicks, seek-bar drags, onResume
	 * and showControls reset it, and a value above 10 lets the controls auto-hide.
	 */
	protected int idleCount = 0;
	/**
	 * -1 means no level set yet, so the first adjustment starts from -1: adjustVolume(10) gives 9.
	 */
	private int brightnessLevel = -1, volumeLevel = -1;
	/**
	 * True while the user drags the seek bar; scheduleRefresh does nothing while it is set.
	 */
	protected boolean seeking = false;
	public boolean cropEnabled = false;
	protected String videoName = "";
	public boolean pausedByUser = false;
	private long seekPosition = 0;
	/**
	 * Stays -1 until play or playWithRange gets a path accepted by the player.
	 */
	public int startPosition = -1;
	protected int refreshInterval = 500;
	/**
	 * Set from the video's width and height on EVENT_PLAYING; setFullScreen falls back to 16:9
	 * when it is not positive.
	 */
	private float aspectRatio;
	/**
	 * Integer.MAX_VALUE marks a reset heartbeat; getDuration returns this value for non-live
	 * playback.
	 */
	private long heartbeatSeconds = 0;
	protected long baseSeconds;
	/**
	 * tickCount counts reported sub-second ticks; refreshCount is ticks per second, taken from the
	 * device frame rate.
	 */
	private int tickCount, refreshCount = 1;
	private long startSeconds;
	/**
	 * Subtracted from the player position in onPlayTimeTick before it is divided into ticks.
	 */
	private long durationSeconds;
	protected int playMode = PlayMode.DEFAULT;

	/**
	 * While true, onViewClickCallback ignores the play_pause control.
	 */
	public boolean buffering;

	protected Callback playCallback;

	public String currentPath;
	/**
	 * Highest tick index reported since startHeartbeatTimer; 0 means nothing has been reported
	 * yet.
	 */
	private int lastSecond = 0;

	/**
	 * Heartbeat delay in ms: 300 when the frame rate is 1, otherwise 30.
	 */
	private int refreshDelay =30;

	protected WeakRefHandler<PlayerController> eventHandler = new WeakRefHandler<PlayerController>(this) {
		@Override
		public void handleMessage(Message msg) {
			if (eventHandler == null) {
				return;
			}
			switch (msg.what) {
				// Re-syncs the play/pause icon with the player's current status.
				case MSG_UPDATE_STATE:
					updatePlayState(player.getStatus());
					break;
				case EVENT_POSITION_CHANGED:
					onPositionChanged();
					break;
				case EVENT_UNSUPPORTED:
					VLog.v("VMediaController", "case EventHandler.MediaPlayUnsupport:");
					if (player != null) {
						VLog.v("VMediaController", "mpLib.getStatus()" + player.getStatus());
						// For segment playback, an unsupported notice at the end of a file tells
						// the segment player to finish that file.
						if (player.getStatus() == PlayerState.PLAYER_END && player instanceof SegmentPlayer) {
							((SegmentPlayer) player).singleFilePlayEnd();
						}
					}
					break;
				case MSG_HEARTBEAT_TICK:
					onPlayTimeTick();
					eventHandler.sendEmptyMessageDelayed(MSG_HEARTBEAT_TICK, refreshDelay);
					break;
				// Messages built in this class leave arg2 at 0, and showTime ignores that argument
				// anyway.
				case MSG_SEEK_TIME:
					if (seekTimeText != null) {
						showTime(seekTimeText, msg.arg1, msg.arg2);
					}
					break;
				case MSG_REFRESH_OSD:
					// Removing pending copies first keeps a single refresh tick in flight, so the
					// loop never runs twice as fast.
					eventHandler.removeMessages(MSG_REFRESH_OSD);
					idleCount++;
					if (isControlsShowing()) {
						updatePlayState(player.getStatus());
						// 长时间无操作时自动隐藏控制栏
						if (isAutoHideEnabled() && idleCount > 10 && !isShowingPopup()) {
							VLog.v("VMediaController", "mRefreshCount hide OSD.");
							hideControls(false);
							idleCount = 0;
						}
						// The loop continues only while the controls show; while playing it goes
						// through scheduleRefresh, which pauses the loop during a seek drag.
						if (player.getStatus() == PlayerState.PLAYER_PLAYING) {
							scheduleRefresh(true);
						} else {
							eventHandler.sendEmptyMessageDelayed(MSG_REFRESH_OSD, refreshInterval);
						}
					}
					break;
				case MSG_HIDE_HINT:
					if (controlHintText != null) {
						controlHintText.setVisibility(View.INVISIBLE);
					}
					break;
				case MSG_SHOW_HINT:
					// Hides the hint 3000 ms after showHint or showHintWithTitle made it visible.
					eventHandler.sendEmptyMessageDelayed(MSG_HIDE_HINT, 3000);
					break;
				case EVENT_END_REACHED:
					// A segment player moves on by itself; any other player is marked ended,
					// stopped, given the play icon, and the activity is told through playEnd(0,
					// null).
					if (player instanceof SegmentPlayer) {
						((SegmentPlayer) player).singleFilePlayEnd();
					} else {
						VLog.v("VMediaController",
								"EventHandler.MediaPlayerEndReached mpLib.setStatus(PLAYER_STATUS.PLAYER_END);");
						player.setStatus(PlayerState.PLAYER_END);
						playPauseButton.setImageResource(getPlayIcon());
						VLog.v("VMediaController", "play ended ,stop it again.");
						player.stop();
						playPauseButton.setEnabled(true);
						((AbsPlayerActivity) activity).playEnd(0, null);
					}
					break;
				case EVENT_ERROR:
					// Re-enables the button so the user can retry; a segment player also ends the
					// failed file.
					player.setStatus(PlayerState.PLAYER_ERR);
					playPauseButton.setImageResource(getPlayIcon());
					playPauseButton.setEnabled(true);
					if (player instanceof SegmentPlayer) {
						VLog.e("VMediaController", "EventHandler.MediaPlayerEncounteredError: singleFilePlayEnd");
						((SegmentPlayer) player).singleFilePlayEnd();
					}
					break;
				case EVENT_PLAYING:
					// Starts the refresh loop and re-enables the button that togglePlay disabled.
					player.setStatus(PlayerState.PLAYER_PLAYING);
					playPauseButton.setImageResource(getPauseIcon());
					scheduleRefresh(true);
					playPauseButton.setEnabled(true);
					if (cropEnabled && timeCropSeekBar != null && cropLayout != null) {
						timeCropSeekBar.setVisibility(View.INVISIBLE);
						cropLayout.setVisibility(View.VISIBLE);
					}
					if (NetworkDelegate.fullScreenAdaptEnabled && fullScreenButton != null) {
						// For a 1920x1080 video this stores 1920/1080 ≈ 1.78 for setFullScreen.
						aspectRatio = (float) player.getVideoWidth() / player.getVideoHeight();
						fullScreenButton.setVisibility(View.VISIBLE);
						// The same preference key that the full-screen button flips in onClick, so
						// the saved choice is applied each time playback starts.
						boolean isFull = (Boolean) PreferenceStore.get("app_is_flow_control_first_tagboolean", false);
						fullScreenButton.setImageResource(isFull ? R.drawable.full_screen_close : R.drawable.full_screen_open);
						setFullScreen(isFull);
					}
					break;
				case EVENT_PAUSED:
					player.setStatus(PlayerState.PLAYER_PAUSE);
					playPauseButton.setImageResource(getPlayIcon());
					playPauseButton.setEnabled(true);
					break;
				case EVENT_STOPPED:
					player.setStatus(PlayerState.PLAYER_STOP);
					playPauseButton.setImageResource(getPlayIcon());
					playPauseButton.setEnabled(true);
					break;
				default:
					break;
			}
			// The subclass hook runs after the switch for every message, internal timer messages
			// included.
			handlePlayerMessage(msg);
		}
	};
	
	public PlayerController(AbsActionbarActivity act, BasePlayer player, View root) {
		super(act, player, root);

	}

	/**
	 * Empty by default; subclasses can override to react when recording starts.
	 */
	public void onRecordStart() {

	}
	
	public void onRecordStop() {

	}

	/**
	 * 启动渲染心跳时间
	 */
	private void startHeartbeatTimer(long time,long duration) {
		// Clears the tick state so tick indexes count again from this start time.
		lastSecond = 0;
		heartbeatSeconds=time;
		startSeconds = heartbeatSeconds;
		durationSeconds=duration;
		
		tickCount= 0;
		VLog.v("VMediaController","startHeartbeatTimer "+heartbeatSeconds+" "+ TimeUtils.formatFull(heartbeatSeconds*1000,false));
		CameraDevice dev = SdkContext.getInstance().deviceService.getCurrentDevice();
		// Uses the higher of the main and sub frame rates; with no current device, or when both
		// rates are 0, it becomes 1.
		int fps = dev == null ? 1 : Math.max(dev.params.mainFrameRate, dev.params.subFrameRate);
		if(fps==0){
			fps=1;
		}
		
		// For data type 1 it returns before any tick is scheduled, so refreshCount and
		// refreshDelay keep their earlier values and onTimeChanged is not called.
		if (dev!=null&&DeviceUpgradeChecker.getDataType(dev.model)==1) {
			VLog.v("VMediaController","startHeartbeatTimer is sr data,ruturn");
			return;
		}else if (dev == null) {
			fps = 1;
		}

		// At 25 fps: 25 ticks per second, 30 ms between polls; at 1 fps: one tick per second, 300
		// ms between polls.
		refreshCount=fps;
		refreshDelay=fps==1?300:30;
		VLog.v("VMediaController","refreshCount:" + refreshCount);
		// Status 0 reports the start time in ms before the first tick.
		onTimeChanged(0, heartbeatSeconds * 1000);
		
		
		if (eventHandler != null) {
			eventHandler.sendEmptyMessageDelayed(MSG_HEARTBEAT_TICK, refreshDelay);
		}
	}
	
	private void initSeekBar() {
		// A drag marks seeking and shows the time under the thumb; the seek happens only on
		// release, and then the refresh loop restarts.
		timeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				int progress = seekBar.getProgress();
				// Remove-then-send restarts the refresh loop with one immediate tick instead of
				// adding a second one.
				eventHandler.removeMessages(MSG_REFRESH_OSD);
				eventHandler.sendEmptyMessage(MSG_REFRESH_OSD);
				player.seekTo(progress);
				seekPosition = progress;
				seeking = false;
				if (sportView != null) {
					sportView.resetProgress();
				}
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				seeking = true;
				idleCount = 0;
				// Drops time updates still pending from an earlier drag before showing the current
				// one.
				eventHandler.removeMessages(MSG_SEEK_TIME);
				Message msg = eventHandler.obtainMessage();
				msg.what = MSG_SEEK_TIME;
				msg.arg1 = timeSeekBar.getProgress();
				eventHandler.sendMessage(msg);
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					// Drag updates do not change the time text while the controls are hidden.
					if (!isControlsShowing()) {
						return;
					}
					idleCount = 0;
					Message msg = eventHandler.obtainMessage();
					msg.what = MSG_SEEK_TIME;
					msg.arg1 = progress;
					eventHandler.sendMessage(msg);
					if (sportView != null) {
						sportView.pause();
					}
				}
			}
		});
	}
	
	/**
	 * Status is 0 at heartbeat start, 1 for each tick and 2 on reset; the time is in ms. Empty
	 * here for subclasses to override.
	 */
	public void onTimeChanged(int status,long seconds) {
	}
	
	private void onPlayTimeTick(){
		if(player==null){
			return;
		}
		
		long position=player.getCurrentPosition();
		
		// interval is ms per tick: refreshCount 25 gives 1000/25 = 40 ms.
		long secondDiff=position-durationSeconds;
		long interval=1000/refreshCount;

		// Tick index: an offset of 1000 ms with a 40 ms interval gives second 25.
		int second=(int) (secondDiff/interval);
		// Once something has been reported, a jump of more than five ticks is skipped, with no
		// report and no change to lastSecond.
		if(lastSecond!=0&&second-lastSecond>5){
			return;
		}
		
		
		// Only forward steps report: startSeconds 100, interval 40 and second 25 give 100000 +
		// 1000 = 101000 ms.
		if (second> lastSecond) {
			VLog.v("VMediaController","onPlayTimeChange:"+second+" "+lastSecond+" "+durationSeconds+" "+secondDiff);
			lastSecond = second;
			tickCount++;
			onTimeChanged(1, startSeconds * 1000+interval*second);
			
			
			// Adds one whole second to heartbeatSeconds after each refreshCount reported ticks.
			if(tickCount==refreshCount){
				heartbeatSeconds += 1;
				tickCount=0;
			}
		}
	}
	
	/**
	 * Stops the tick loop and marks the heartbeat unset; the product is computed in long, so
	 * MAX_VALUE * 1000 does not overflow.
	 */
	private void resetHeartbeat() {
		if(eventHandler!=null)eventHandler.removeMessages(MSG_HEARTBEAT_TICK);
		heartbeatSeconds = Integer.MAX_VALUE;
		onTimeChanged(2, heartbeatSeconds * 1000);
	}
	
	/**
	 * 更新电池信息
	 */
	public void updateBattery() {
		// Levels >95, 71–95, 51–70, 26–50 and 6–25 map to icons 5 down to 1, and 5 or less to icon
		// 0; the initial icon is always replaced.
		NetworkDelegate networkDelegate = SdkContext.getInstance().networkDelegate;
		int battery = networkDelegate.phoneMonitor.getBatteryState().getLevel();
		int icon = R.drawable.battery_level_1;
		if (battery > 95) {
			icon = R.drawable.battery_level_5;
		} else if (battery > 70) {
			icon = R.drawable.battery_level_4;
		} else if (battery > 50) {
			icon = R.drawable.battery_level_3;
		} else if (battery > 25) {
			icon = R.drawable.battery_level_2;
		} else if (battery > 5) {
			icon = R.drawable.battery_level_1;
		} else {
			icon = R.drawable.battery_level_0;
		}
		boolean isCharging = networkDelegate.phoneMonitor.getBatteryState().isCharging();
		// While charging, charging icons replace the two lowest ranges: 20% gives
		// battery_charging_1, 3% battery_charging_0.
		if (isCharging) {
			chargingImage.setVisibility(View.VISIBLE);
			if (battery <= 5) {
				icon = R.drawable.battery_charging_0;
			} else if (battery <= 25) {
				icon = R.drawable.battery_charging_1;
			}
		} else {
			chargingImage.setVisibility(View.GONE);
		}
		batteryLevelImage.setImageResource(icon);
		batteryLevelText.setText(battery + "%");
		// The clock text is refreshed together with the battery.
		clockText.setText(TimeUtils.formatTimeShort(System.currentTimeMillis(), true));
	}
	
	/**
	 * 设置seek类型
	 */
	public int getSeekType(){
		// Passed by togglePlay as setMediaPath's second argument, where play passes a start
		// position.
		return 2;
	}
	
	public long getDuration() {
		// isLive is always true here, so this returns heartbeatSeconds only when a subclass
		// overrides isLive.
		return isLive() ? Integer.MAX_VALUE : heartbeatSeconds;
	}

	public void updateHeartbeat(long time, long duration) {
		heartbeatSeconds = time;
		startSeconds = time;
		// A time of Integer.MAX_VALUE or more resets the heartbeat; any other time restarts the
		// tick loop from it.
		if (time >= Integer.MAX_VALUE) {
			resetHeartbeat();
		} else {
			startHeartbeatTimer(time, duration);
		}
	}

	protected abstract void initPlayer();

	protected abstract void handlePlayerMessage(Message msg);

	/**
	 * 播放位置变化时的回调
	 */
	protected void onPositionChanged() {
	}
	
	/***
	 * 退出播放
	 */
	public void exitPlayer(){
		// If confirmExit returns true, the activity finishes at once with result 102; otherwise
		// the callback finishes it, hiding the controls first, when invoked with true.
		if(confirmExit(true, new InvokeCallback() {
			@Override
			public Object onInvoke(Object object) {
				boolean finish = (Boolean) object;
				if(finish){
					hideControls(true);
					activity.setResult(102);
					activity.finish();
				}
				return null;
			}
		})){
			activity.setResult(102);
			activity.finish();
		}
	}
	
	@Override
	protected void bindViews(View rootView) {
		// Set up the resources

		controlHintText = contentView.findViewById(R.id.control_hint);

		// titleText must be bound before setVideoName, which writes to it.
		titleText = contentView.findViewById(R.id.player_video_title);

		// The intent's data string is used as the title; setVideoName keeps only the part after
		// the last '/'.
		String videoName = activity.getIntent().getDataString();
		if(!StringUtils.isEmpty(videoName))setVideoName(videoName);

		//返回按钮
		titleBackButton = contentView.findViewById(R.id.title_back);
		titleBackButton.setOnClickListener(this);
		//截图按钮
		snapshotButton = contentView.findViewById(R.id.menu_snapshot);
		snapshotButton.setOnClickListener(this);
		// 进度条
		timeSeekBar = contentView.findViewById(R.id.timeseek_bar);

		playPauseButton = contentView.findViewById(R.id.pause);
		playPauseButton.setOnClickListener(this);

		recordButton = contentView.findViewById(R.id.player_menu_rec);
		recordButton.setOnClickListener(this);
		// The record button's tag starts as false.
		recordButton.setTag(false);

		timeBatteryLayout = contentView.findViewById(R.id.time_battery_layout);
		chargingImage = contentView.findViewById(R.id.battery_charging_image);
		batteryLevelImage = contentView.findViewById(R.id.battery_level_image);
		batteryLevelText = contentView.findViewById(R.id.battery_level_text);
		clockText = contentView.findViewById(R.id.time_text);

		// initSeekBar needs timeSeekBar bound; initPlayer runs last, so subclasses see every view.
		initSeekBar();
		initPlayer();
		
	}
	@Override
	public void onVisibilityChange(boolean visibility) {
		
	}
	
	public void onViewClickCallback(View view, Callback callback) {
		int id = view.getId();
		// Snapshot ids go through snapshotButton's own click listener; play_pause toggles only
		// when not buffering.
		if(id==R.id.menu_snapshot||id == R.id.sanpshot_img_btn){
			snapshotButton.performClick();
		}else if(id==R.id.play_pause){
			if(buffering){
				return;
			}
			togglePlay();
		}
		
	}
	
	protected void showTime(TextView textView, long time,int actionType) {
		// Drops the sign and milliseconds and shows minutes and seconds only: 3725000 ms (62 min 5
		// s) shows "02:05".
		time = Math.abs(time) / 1000;
		final int seconds = (int) (time % 60);
		final long totalMinutes = time / 60;
		final int minutes = (int) (totalMinutes % 60);
		final long hours = totalMinutes / 60;
		String format = "%02d:%02d";
		String timeStr = String.format(format, minutes, seconds);
		textView.setText(timeStr);
	}

	public void setPlayCallback(Callback playCallback){
		this.playCallback=playCallback;
	}
	
	public void onLocationChanged(GpsPoint location, boolean isModify){
	}
	
	protected void updatePlayState(PlayerState status) {
		Log.v("VMediaController", "playerStatus:" + status);
		// PREPARED and PLAYING show the pause icon; IDLE, PAUSE, END and ERR show the play icon;
		// any other state leaves the button as it is.
		if (status == PlayerState.PLAYER_IDLE) {
			playPauseButton.setEnabled(true);
			playPauseButton.setImageResource(getPlayIcon());
		} else if (status == PlayerState.PLAYER_PREPARED) {
			playPauseButton.setEnabled(true);
			playPauseButton.setImageResource(getPauseIcon());
		} else if (status == PlayerState.PLAYER_PLAYING) {
			playPauseButton.setEnabled(true);
			playPauseButton.setImageResource(getPauseIcon());
		} else if (status == PlayerState.PLAYER_PAUSE) {
			playPauseButton.setEnabled(true);
			playPauseButton.setImageResource(getPlayIcon());
		} else if (status == PlayerState.PLAYER_END || status == PlayerState.PLAYER_ERR) {
			playPauseButton.setEnabled(true);
			playPauseButton.setImageResource(getPlayIcon());
		}
	}

	protected int getPauseIcon() {
		return R.drawable.player_sel_pause;
	}
	
	protected int getPlayIcon() {
		return R.drawable.player_sel_play;
	}
	
	public void togglePlay() {
		if (!isReady()) {
			ToastUtils.showShort( R.string.play_buffering);
			return;
		}
		// The button stays disabled until a PLAYING, PAUSED, STOPPED or ERROR notice re-enables
		// it, so repeated taps cannot queue commands.
		playPauseButton.setEnabled(false);
		if (player.getStatus() == PlayerState.PLAYER_PLAYING) {
			player.pause();
			pausedByUser=true;
		} else {
			// Paused playback resumes; any other state reloads currentPath with playMode and the
			// seek type from getSeekType.
			if (player.getStatus() == PlayerState.PLAYER_PAUSE) {
				player.play();
			} else {
				try {
					player.setPlayMode(playMode);
					player.setMediaPath(currentPath, getSeekType());
				} catch (PlayerException e) {
					VLog.e("VMediaController",e);
					// Nothing started, so no player event will enable the button: a tap can try again.
					playPauseButton.setEnabled(true);
				}
			}
			// pausedByUser is true only after a pause made through this toggle.
			pausedByUser=false;
		}
	}
	
	protected boolean isReady() {
		// Always true here; subclasses can override to block togglePlay, which then shows a
		// buffering toast.
		return true;
	}
	
	public void setFrameLayout(PlayerFrameLayout playerFrameLayout) {
		frameLayout = playerFrameLayout;
	}
	
	public void setVideoName(String videoName) {
		// Null becomes an empty title; "/sdcard/a/b.mp4" becomes "b.mp4".
		if (videoName == null) {
			videoName = "";
		} else {
			// 截取文件名
			int index = videoName.lastIndexOf('/');
			if (index != -1) {
				videoName = videoName.substring(index + 1);
			}
		}
		this.videoName = videoName;
		titleText.setText(this.videoName);
	}
	
	public void play(String videoPath,int startPosition) {
		if (player == null) {
			return;
		}
		// currentPath is set before the attempt, so it changes even when both attempts fail.
		currentPath = videoPath;
		try {
			player.setMediaPath(videoPath,startPosition);
			this.startPosition=startPosition;
		} catch (PlayerException e) {
			VLog.e("VMediaController",e);
			// On failure the player is re-initialised and the path tried once more; startPosition
			// changes only when a call succeeds.
			try {
				player.initPlayer();
				player.setMediaPath(videoPath, startPosition);
				this.startPosition=startPosition;
			} catch (PlayerException e1) {
				VLog.e("VMediaController",e1);
			}
		}
	}
	
	public void playWithRange(String videoPath, int start, int end) {
		if (player == null) {
			return;
		}
		// Same recovery as play: one re-initialise and retry, with startPosition set only on
		// success.
		currentPath = videoPath;
		try {
			player.play(videoPath, start, end);
			startPosition=start;
		} catch (PlayerException e) {
			VLog.e("VMediaController",e);
			try {
				player.initPlayer();
				player.play(videoPath, start, end);
				startPosition=start;
			} catch (PlayerException e1) {
				VLog.e("VMediaController",e1);
			}
		}
	}

	public void unregisterHandler(EventHandler eventHandlerMsg) {
		// Stops player notifications from reaching eventHandler.
		eventHandlerMsg.removeHandler(eventHandler);
	}
	
	public void registerHandler(EventHandler eventHandlerMsg) {
		// Lets the player event source deliver its notifications to eventHandler.
		eventHandlerMsg.addHandler(eventHandler);
	}
	
	protected void showHint(String hint) {
		controlHintText.setText(hint);
		controlHintText.setVisibility(View.VISIBLE);
		// MSG_SHOW_HINT schedules the hide 3000 ms later.
		eventHandler.sendEmptyMessage(MSG_SHOW_HINT);
	}
	
	protected void showHintWithTitle(String title,String hint) {
		// The title goes on the first line and the hint on the second.
		controlHintText.setText(title + "\n" + hint);
		controlHintText.setVisibility(View.VISIBLE);
		eventHandler.sendEmptyMessage(MSG_SHOW_HINT);
	}
	
	protected void scheduleRefresh(boolean schedule) {
		// Nothing is scheduled during a seek drag; the drag's release sends its own refresh tick.
		if (seeking) {
			return;
		}
		if (schedule) {
			eventHandler.sendEmptyMessageDelayed(MSG_REFRESH_OSD, refreshInterval);
		}
	}
	public void adjustVolume(int valueChanged) {
		// Level is clamped to 0–100, then scaled to the stream range: max 15 and level 50 give 15
		// * 50 / 100 = 7.
		int newVolValue = valueChanged + volumeLevel;
		if (newVolValue > 100) {
			newVolValue = 100;
		}
		if (newVolValue < 0) {
			newVolValue = 0;
		}
		// An unchanged level only shows the hint again, without touching the audio stream.
		if (newVolValue == volumeLevel) {
			// The car platform shows the value as a title above the hint text.
			if(GlobalConfig.isBeltetixCarPlatform()){
				showHintWithTitle(""+newVolValue,activity.getString(R.string.volume_hint_car));
			}else{
				showHint(activity.getString(R.string.volume_hint) + newVolValue);
			}
			return;
		}
		volumeLevel = newVolValue;
		AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, max * newVolValue / 100, 0);
		if(GlobalConfig.isBeltetixCarPlatform()){
			showHintWithTitle(""+newVolValue,activity.getString(R.string.volume_hint_car));
		}else{
			showHint(activity.getString(R.string.volume_hint) + newVolValue);
		}
	}
	
	public void onLockChanged(boolean isLocked) {
		
	}

	public void onStartUi() {
		
	}

	public void onSwitchLayout() {
		
	}
	
	public void onConfigurationChange(Configuration newConfig) {
		
	}
	
	public void setTitleVisible(boolean isShow) {
		titleText.setVisibility(isShow?View.VISIBLE:View.GONE);
	}

	public void adjustBrightness(int valueChanged) {
		// Level is clamped to 0–100; the unchanged case only shows the hint.
		int newBrightValue = valueChanged + brightnessLevel;
		if (newBrightValue > 100) {
			newBrightValue = 100;
		}
		if (newBrightValue < 0) {
			newBrightValue = 0;
		}
		if (newBrightValue == brightnessLevel) {
			if(GlobalConfig.isBeltetixCarPlatform()){
				showHintWithTitle(""+newBrightValue,activity.getString(R.string.player_brightness_car));
			}else{
				showHint(activity.getString(R.string.player_brightness) + newBrightValue);
			}
			return;
		}
		brightnessLevel = newBrightValue;
		// The system setting uses 0–255: level 40 gives 40 * 255 / 100 = 102.
		Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, (brightnessLevel * 255 / 100));
		WindowManager.LayoutParams lpa = activity.getWindow().getAttributes();
		float flBrightnessValue = (float) brightnessLevel / 100;
		// Level 40 sets window brightness 0.4; level 0 leaves the window value unchanged because 0
		// fails the > 0 test.
		if (flBrightnessValue > 0 && flBrightnessValue <= 1) {
			lpa.screenBrightness = flBrightnessValue;
		}
		activity.getWindow().setAttributes(lpa);
		if(GlobalConfig.isBeltetixCarPlatform()){
			showHintWithTitle(""+newBrightValue,activity.getString(R.string.player_brightness_car));
		}else{
			showHint(activity.getString(R.string.player_brightness) + newBrightValue);
		}
	}
	
	protected boolean isShowingPopup() {
		// Popups count only when cropping is enabled; capping idleCount at 11 hides the controls
		// on the first tick after the popup closes.
		if (!cropEnabled) {
			return false;
		}
		if (frameLayout != null && frameLayout.playerView != null && frameLayout.playerView.isMenuShowing()) {
			if (idleCount > 10)
				idleCount = 11;
			return true;
		}
		if (dialog != null && dialog.isShowing()) {
			if (idleCount > 10)
				idleCount = 11;
			return true;
		}
		return false;
	}

	@Override
	public void onResume() {
		// Restarts idle counting and, while playing, the refresh loop, then refreshes the battery
		// readout.
		idleCount = 0;
		if (player.getStatus() == PlayerState.PLAYER_PLAYING) {
			scheduleRefresh(true);
		}

		updateBattery();
	}
	
	/** The controls shown again: the refresh loop that hides them restarts. */
	@Override
	public void showControls() {
		super.showControls();
		idleCount = 0;
		if (player.getStatus() == PlayerState.PLAYER_PLAYING) {
			scheduleRefresh(true);
		}
	}

	/**
	 * 隐藏控制栏
	 */
	@Override
	public void hideControls(boolean clearHeader) {
		// Removing the pending tick ends the refresh loop, since only a tick re-posts itself.
		if (eventHandler != null) {
			eventHandler.removeMessages(MSG_REFRESH_OSD);
		}
		super.hideControls(clearHeader);
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Pending messages are cancelled first; resetHeartbeat then still sends subclasses a final
		// onTimeChanged with status 2.
		eventHandler.cancelAll();
		resetHeartbeat();
	}
	
	/** 从设备端传输至手机为实时视频 则返回true
	 */
	public boolean isLive(){
		// Always true here; subclasses override it for recorded playback.
		return true;
	}
	
	public void onSnapshotMode() {
		
	}
	
	protected void setFullScreen(boolean isFull){
		if (frameLayout == null) {
			VLog.i("VMediaController","setFullScreenAdater playerFrameLayout==null");
			return;
		}
		int statusheight = DimenUtils.getStatusBarHeight(activity, true);
		DisplayMetrics dm = DimenUtils.getDisplayMetrics(activity);
		// The negated test also catches NaN, as with 0/0 when the video size is unknown.
		if(!(aspectRatio>0)){
			aspectRatio=16f/9f;
		} 
		VLog.v("VMediaController","setFullScreenAdater isfull:"+isFull+" "+aspectRatio+" "+player.getVideoWidth()+" "+player.getVideoHeight());
		// Full screen uses the whole screen width with no margins.
		if(isFull){
			fullScreenButton.setImageResource(R.drawable.full_screen_close);
			frameLayout.playerView.fitToScreen=true;
			player.setDisplayMargins(0, 0, 0, 0);
			player.setDisplayWidth(dm.widthPixels);
		}else{
			fullScreenButton.setImageResource(R.drawable.full_screen_open);
			frameLayout.playerView.fitToScreen=false;
			// Otherwise the picture is sized to the screen height and centred: 2340x1080 with an
			// 80 px status bar and 16:9 gives width 1920 and margins (2340 - 80 - 1920) / 2 = 170.
			int margins = (int) ((dm.widthPixels-statusheight-dm.heightPixels*aspectRatio)/2);
			player.setDisplayMargins(margins, 0, margins, 0);
			player.setDisplayWidth((int) (dm.heightPixels*aspectRatio));
		}
		// The height is always the full screen height, in both modes.
		player.setDisplayHeight(dm.heightPixels);
		player.resizeSurface();
	}

	@Override
	public void onClick(View view) {
		// Any click counts as user activity for the auto-hide counter.
		idleCount = 0;
		if (view.getId() == R.id.pause) {
			togglePlay();
		} else if (view.getId() == R.id.back_img_btn || view.getId() == R.id.title_back) {
			// The back buttons call toggleAutoRotate(false).
			toggleAutoRotate(false);
		} else if (view.getId() == R.id.menu_snapshot || view.getId() == R.id.menu_snapshot_mode_layout) {
			onSnapshotMode();
		} else if (view.getId() == R.id.full_srceen_adater_img) {
			// Flips the saved full-screen choice and applies it at once.
			boolean isFull = (Boolean) PreferenceStore.get("app_is_flow_control_first_tagboolean", false);
			PreferenceStore.put("app_is_flow_control_first_tagboolean", !isFull);
			setFullScreen(!isFull);
		}
	}
	
	public void switchDevice(){
		VLog.v("VMediaController","switchDev");
	}
	
	public void toggleAutoRotate(boolean auto){
		((AbsPlayerActivity)activity).enableAutoRotate(false, auto);
		VApplication.getApplication().globalUiHanlder.postDelayed(new Runnable(){
			@Override
			public void run() {
				((AbsPlayerActivity)activity).enableAutoRotate(true, auto);
			}
			}, 800);
	}
}
