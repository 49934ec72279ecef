/*
 * Shows a live RTSP stream from a recorder and drives that recorder through CGI paths fetched with
 * ApiHelper.getJTD, each call made in its own AsyncTask. On create it asks for storage
 * permissions, binds the views and fires tasks that sync the clock, read the SD card status, send
 * a work-mode command and register the client IP stored under "etc_ip". The work-mode reply loads
 * the stream, and onPrepared starts playback. A Handler loop on message 100 polls the SD status
 * every two seconds and blinks an indicator while isluxiang is true. Clicks send start, stop or
 * trigger commands through VedioTask, whose replies update isluxiang and the icons, or open other
 * activities.
 */
package com.selvonia.app.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.baselibrary.utils.AbDateUtil;
import com.baselibrary.utils.AbSharedUtil;
import com.baselibrary.utils.AbToastUtil;
import com.selvonia.app.App;
import com.selvonia.app.R;
import com.selvonia.app.api.ApiHelper;
import com.selvonia.app.api.Constants;
import com.selvonia.app.presenters.Presenter;
import com.selvonia.app.utils.ClickUtils;
import com.selvonia.app.utils.MyDialog;
import com.selvonia.app.utils.VideoListener;
import com.selvonia.app.utils.VideoPlayer;
import com.selvonia.app.utils.WifiUtils;
import com.selvonia.app.utils.WindowUtils;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class VedioActivity extends Activity implements VideoListener, View.OnClickListener {

    private VideoPlayer videoPlayer;
    private Context mContext;
    private SoundPool soundPool;
    private int shutterSoundID, recordSoundID;
    /**
     * isstop ends the handler loop. isquanping picks which indicator blinks. isluxiang follows the
     * recorder's start and stop replies. isexit makes any later ZhuceTask reply finish the
     * activity. isTishi lets VedioTask show its start and stop toasts. isline gates the
     * start-failure toast. isbendi makes the next onResume skip the start command.
     */
    boolean isstop, isquanping, isluxiang, isexit, isTishi, isline, isbendi;
    private LinearLayout top_left, lay_right_view, lay_bendi, lay_paizhao, lay_jlycam, lay_all, lay_luxiang;
    private TextView top_right;
    private RelativeLayout lay_head;
    private ImageView iv_video, iv_pz, iv_all, iv_tag, iv_tag2, iv_luxiang;
    private TextView tv_luxiang;
    private ProgressBar progressBar;
    private TextView tv_loading, tv_sdcard;
    private String IP;

    /**
     * Countdown for the handler loop: starts at 3 for the first round, then is reset to 1 on each
     * round.
     */
    int count = 3;
    /**
     * Traced from the first message one second after initData: count goes 3→2, 2→1 and 1→0 on
     * three one-second ticks, with the indicator hidden while recording. On the fourth tick, count
     * is 0, so it polls and shows the indicator. From then on each round is hide, then poll and
     * show, so the indicator blinks every second and the SD status is read every two seconds.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 100) {
                if (count > 0) {
                    count--;
                    // Each message schedules the next one, which keeps the loop running without
                    // any other caller.
                    handler.sendEmptyMessageDelayed(100, 1000);

                    if (isluxiang) {
                        if (isquanping) {
                            // 录像中，指示灯灭
                            iv_tag.setVisibility(View.INVISIBLE);
                        } else {
                            // 录像中，指示灯灭
                            iv_tag2.setVisibility(View.GONE);
                        }
                    }
                } else {
                    // Returning without rescheduling is the only way the loop ends, and it happens
                    // only on a count-zero tick after onDestroy has set isstop.
                    if (isstop) {
                        return;
                    }
                    // Resetting count to 1 gives exactly one hidden tick before the next
                    // poll-and-show tick.
                    count = 1;
                    handler.sendEmptyMessageDelayed(100, 1000);
                    // 检测卡
                    new SdStatusTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/getsdstatus.cgi");

                    if (isluxiang) {
                        if (isquanping) {
                            // 录像中，指示灯亮
                            iv_tag.setVisibility(View.VISIBLE);
                        } else {
                            // 录像中，指示灯亮
                            iv_tag2.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
    };

    /**
     * Request codes that onRequestPermissionsResult uses to tell the two permission replies apart.
     */
    private final int PERMISSION_READ = 1;
    private final int PERMISSION_WRITE = 2;
    /**
     * Command kind read by VedioTask: 0 is trigger, 1 is start, 2 is stop, and -1 means no command
     * has been sent yet. Callers must set it just before creating each VedioTask, because the task
     * copies it in its field initializer.
     */
    int type = -1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        App.getInstance().addActivity(this);
        // Read once from shared preferences under "etc_ip", the same key the register and
        // unregister paths read again on their own.
        IP = AbSharedUtil.getString(App.getContext(), "etc_ip");
        mContext = VedioActivity.this;
        // 申请权限
        checkReadPermission();
        checkWritePermission();
        // initView must run before initData, because the tasks started there and the handler loop
        // touch tv_sdcard, videoPlayer and the indicator views in their callbacks.
        initView();
        initData();
    }

    void initView() {
        // Sounds are loaded first so both sample ids are set before any click handler can play
        // them.
        initSound();
        /**
         * 设置4g数据状态开关
         */
        WifiUtils.getWIFI();
        progressBar = findViewById(R.id.progressBar);
        tv_loading = findViewById(R.id.tv_loading);
        iv_luxiang = findViewById(R.id.iv_luxiang);
        iv_tag = findViewById(R.id.iv_tag);
        iv_tag2 = findViewById(R.id.iv_tag2);
        tv_luxiang = findViewById(R.id.tv_luxiang);

        lay_right_view = findViewById(R.id.lay_right_view);

        top_left = findViewById(R.id.top_left);
        top_right = findViewById(R.id.top_right);
        lay_head = findViewById(R.id.lay_head);
        tv_sdcard = findViewById(R.id.tv_sdcard);

        videoPlayer = findViewById(R.id.videoplayer);

        iv_video = findViewById(R.id.iv_video);
        iv_video.setOnClickListener(this);
        iv_pz = findViewById(R.id.iv_pz);
        iv_pz.setOnClickListener(this);

        lay_bendi = findViewById(R.id.lay_bendi);
        lay_bendi.setOnClickListener(this);
        lay_paizhao = findViewById(R.id.lay_paizhao);
        lay_paizhao.setOnClickListener(this);
        lay_jlycam = findViewById(R.id.lay_jlycam);
        lay_jlycam.setOnClickListener(this);
        iv_all = findViewById(R.id.iv_all);
        iv_all.setOnClickListener(this);
        lay_all = findViewById(R.id.lay_all);
        lay_all.setOnClickListener(this);

        top_left.setOnClickListener(this);
        top_right.setOnClickListener(this);
        lay_luxiang = findViewById(R.id.lay_luxiang);
        lay_luxiang.setOnClickListener(this);

        // Registering this activity as listener is what routes onPrepared here, which starts
        // playback once JihuoTask has loaded the stream.
        videoPlayer.setVideoListener(this);

    }

    void initData() {
        // 同步时间
        new TimeTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/setsystime.cgi?-time=" + AbDateUtil.getCurrentDate());

        // 检测卡
        new SdStatusTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/getsdstatus.cgi");

        // 激活
        new JihuoTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/workmodecmd.cgi?-cmd=youjia");

        /**
         * 注册
         */
        new ZhuceTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/client.cgi?-operation=register&-ip=" + AbSharedUtil.getString(App.getContext(), "etc_ip"));

        // The "FIRST" flag defaults to true, so flip and mirror are sent only on the very first
        // open.
        SharedPreferences preferences = getSharedPreferences("first_open_cam", Context.MODE_PRIVATE);
        Boolean firstOpen = preferences.getBoolean("FIRST", true);
        if (firstOpen) {
            /**
             * 设置 上下翻转
             */
            new SetShangxiaTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/setcamparam.cgi?-workmode=NORM_REC&-type=FLIP&-value=ON");

            /**
             * 设置 左右镜像
             */
            new SetZuoyouTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/setcamparam.cgi?-workmode=NORM_REC&-type=MIRROR&-value=ON");

            // The flag is committed straight after the two tasks are queued, before their replies
            // and whatever they say, so a failed flip or mirror command is not sent again on a
            // later open.
            preferences.edit().putBoolean("FIRST", false).commit();
        }
        // Starts the handler loop; its first message arrives one second later.
        handler.sendEmptyMessageDelayed(100, 1000);

    }

    /**
     * 动态权限
     */
    private void checkReadPermission() {
        // The request is made only while the permission is denied; the answer comes back with
        // PERMISSION_READ.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_READ);
        }
    }

    private void checkWritePermission() {
        // Below API 26 the write permission is never asked for here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                this.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_WRITE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_READ:
                // An interrupted request gives no result and closes nothing.
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    finish();
                    AbToastUtil.showToast(VedioActivity.this, "取消授权无法进入");
                } else if (grantResults.length > 0) {
                    // The write request made while this one was pending was dropped: ask again.
                    checkWritePermission();
                }
                break;
            case PERMISSION_WRITE:
                // Any denied entry finishes the activity and shows a toast; with the single
                // permission requested there is one entry.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        finish();
                        AbToastUtil.showToast(VedioActivity.this, "取消授权无法进入");
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        /**
         * 注销
         */
        new ZhuceTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/client.cgi?-operation=unregister&-ip=" + AbSharedUtil.getString(App.getContext(), "etc_ip"));
        // The player is paused, stopped and then released, after which it is not used again here.
        videoPlayer.pause();
        videoPlayer.stop();
        videoPlayer.release();
        // Setting isstop lets the handler loop stop at its next count-zero tick; messages already
        // queued still run until then.
        isstop = true;
        /**
         * 恢复4g数据状态
         */
        WifiUtils.get4G();
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (videoPlayer != null) {
                Log.i("linky", "视频暂停------------");
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Coming back from PhoneCamearActivity (isbendi set by lay_bendi) only clears the flag, so
        // no start command is sent. Every other resume, including the first, sends a silent start
        // (isTishi false). Returns from CamearActivity or JTDsettingActivity follow a stop
        // command, so recording resumes after them.
        if (isbendi) {
            isbendi = false;
        } else {
            isTishi = false;
            type = 1;
            new VedioTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/workmodecmd.cgi?-cmd=start");
            tv_luxiang.setText("停止录像");
        }
        try {
            if (videoPlayer != null) {
                // On the first resume the stream is not loaded yet, because load() runs only in
                // JihuoTask's reply. An IllegalStateException from start() is caught here, and
                // onPrepared starts playback later.
                videoPlayer.start();
                Log.i("linky", "视频播放---------------");
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPrepared(IMediaPlayer iMediaPlayer) {
        // Runs once the loaded stream is ready: playback starts and the loading spinner is
        // removed.
        videoPlayer.start();
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onBufferingUpdate(IMediaPlayer iMediaPlayer, int i) {

    }

    @Override
    public void onCompletion(IMediaPlayer iMediaPlayer) {

    }

    @Override
    public boolean onInfo(IMediaPlayer iMediaPlayer, int i, int i1) {
        return false;
    }

    @Override
    public void onVideoSizeChanged(IMediaPlayer iMediaPlayer, int i, int i1, int i2, int i3) {

    }

    @Override
    public void onSeekComplete(IMediaPlayer iMediaPlayer) {

    }

    @Override
    public boolean onError(IMediaPlayer iMediaPlayer, int i, int i1) {
        return false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_video:
            case R.id.lay_luxiang:
                // Each action below runs only when ClickUtils.isFastClick() returns true.
                if (ClickUtils.isFastClick()) {
                    isTishi = true;
                    playSound(recordSoundID);
                    // The record button sets the label at once and chooses start or stop from the
                    // current isluxiang. The flag and icons change only when the reply reports
                    // Success, with a toast because isTishi is true.
                    if (isluxiang) {
                        type = 2;
                        new VedioTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/workmodecmd.cgi?-cmd=stop");
                        tv_luxiang.setText("开始录像");
                    } else {
                        type = 1;
                        new VedioTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/workmodecmd.cgi?-cmd=start");
                        tv_luxiang.setText("停止录像");
                    }
                }
                break;
            case R.id.iv_pz:
            case R.id.lay_paizhao:
                if (ClickUtils.isFastClick()) {
                    // 拍摄
                    playSound(shutterSoundID);
                    // type 0 makes the VedioTask reply show a photo success or failure toast.
                    type = 0;
                    new VedioTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/workmodecmd.cgi?-cmd=trigger");
                }
                break;
            case R.id.lay_bendi:
                if (ClickUtils.isFastClick()) {
                    // 点到的是本地视频
                    isbendi = true;
                    startActivity(new Intent(mContext, PhoneCamearActivity.class));
                }
                break;
            case R.id.lay_jlycam:
                if (ClickUtils.isFastClick()) {
                    // 停止录像
                    isTishi = false;
                    type = 2;
                    new VedioTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/workmodecmd.cgi?-cmd=stop");
                    tv_luxiang.setText("开始录像");

                    startActivity(new Intent(mContext, CamearActivity.class));
                }
                break;

            case R.id.top_left:
                if (ClickUtils.isFastClick()) {
                    // isexit is read when a ZhuceTask reply arrives, so this unregister reply
                    // finishes the activity. A still-pending register reply would finish it too. A
                    // null reply leaves the activity open.
                    isexit = true;
                    /**
                     * 注销
                     */
                    new ZhuceTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/client.cgi?-operation=unregister&-ip=" + AbSharedUtil.getString(App.getContext(), "etc_ip"));
                }
                break;
            case R.id.iv_all:
            case R.id.lay_all:
                if (ClickUtils.isFastClick()) {
                    toggleFullScreen();
                }
                break;
            case R.id.top_right:
                if (ClickUtils.isFastClick()) {
                    // 停止录像
                    isTishi = false;
                    // Same silent stop as for lay_jlycam, here before opening JTDsettingActivity.
                    type = 2;
                    new VedioTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/workmodecmd.cgi?-cmd=stop");
                    tv_luxiang.setText("开始录像");

                    startActivity(new Intent(mContext, JTDsettingActivity.class));
                }
                break;
            default:
                break;
        }

    }

    private void initSound() {
        // SoundPool loads samples in the background; load returns the ids used later by playSound.
        soundPool = new SoundPool.Builder().build();
        shutterSoundID = soundPool.load(this, R.raw.click_cam, 1);
        recordSoundID = soundPool.load(this, R.raw.click_vdo, 1);

    }

    private void playSound(int soundID) {
        // Plays at full volume on both channels with priority 1, no repeat (loop 0) and normal
        // rate (1f).
        soundPool.play(soundID, 1, 1, 1, 0, 1f);
    }


    public void startWindowFullscreen(boolean isFullscreen) {
        try {
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            // screenHeight holds the display width and screenWidth holds the display height, the
            // sides of the landscape screen. In full screen, the player height becomes screenHeight.
            int screenHeight = windowManager.getDefaultDisplay().getWidth();
            int screenWidth = windowManager.getDefaultDisplay().getHeight();
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(screenWidth, screenHeight);
            lp.setMargins((screenHeight - screenWidth) / 2, -(screenHeight - screenWidth) / 2, 0, 0);
            if (isFullscreen) {
                // Only the height on the player's existing layout params changes; its width is
                // untouched.
                videoPlayer.getLayoutParams().height = screenHeight;
            } else {
                // Portrait height is 210 dp in pixels; at density 2.75 that is 210 × 2.75 + 0.5 =
                // 578.0, giving 578 px.
                videoPlayer.getLayoutParams().height = dip2px(mContext, 210);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int dip2px(Context context, float dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds a positive result to the nearest pixel instead of
        // truncating it.
        return (int) (dipValue * scale + 0.5f);
    }

    private void toggleFullScreen() {
        // The branch is chosen from the current orientation. Landscape switches to portrait with
        // the header shown, and any other orientation switches to landscape with the side panel
        // shown. isquanping follows, so the handler blinks iv_tag in landscape and iv_tag2 in
        // portrait.
        if (WindowUtils.getScreenOrientation(this) == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            isquanping = false;
            //设置竖屏
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            lay_right_view.setVisibility(View.GONE);
            iv_tag2.setVisibility(View.VISIBLE);

            lay_head.setVisibility(View.VISIBLE);
            startWindowFullscreen(false);
            //显示状态栏
            fullscreen(false);
        } else {
            isquanping = true;
            //设置横屏
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            lay_right_view.setVisibility(View.VISIBLE);
            iv_tag2.setVisibility(View.GONE);

            lay_head.setVisibility(View.GONE);
            startWindowFullscreen(true);
            //隐藏状态栏
            fullscreen(true);
        }
    }

    /**
     * 是否横屏状态
     *
     * @param enable
     */
    private void fullscreen(boolean enable) {
        if (enable) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // FLAG_FULLSCREEN is set on a copy of the window attributes, which only takes effect
            // when setAttributes writes them back.
            lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(lp);
            // FLAG_LAYOUT_NO_LIMITS lets the window lay out past the screen decorations; the else
            // branch clears both flags in the same way.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } else {
            WindowManager.LayoutParams attr = getWindow().getAttributes();
            attr.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(attr);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    /**
     * Logs the getJTD reply for the single path passed in; a null reply is ignored.
     */
    class FileTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {

            // Every task in this class follows this pattern: getJTD runs on the executor thread
            // with params[0] as the CGI path, and onPostExecute handles the reply on the main
            // thread.
            return ApiHelper.getInstance().getJTD(params[0]);
        }

        // 第三步操作
        @Override
        protected void onPostExecute(String s) {
            if (s != null) {
                try {
                    Log.i("apih", "文件名---" + s);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    class IPstuTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {

            return ApiHelper.getInstance().getJTD(params[0]);
        }

        // 第三步操作
        @Override
        protected void onPostExecute(String s) {
            if (s != null) {
                try {
                    Log.i("apih", "IP连接状态---" + s);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    class SetZuoyouTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {

            // The reply to the mirror command is discarded.
            return ApiHelper.getInstance().getJTD(params[0]);
        }

        // 第三步操作
        @Override
        protected void onPostExecute(String s) {
        }
    }

    class SetShangxiaTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {

            return ApiHelper.getInstance().getJTD(params[0]);
        }

        // 第三步操作
        @Override
        protected void onPostExecute(String s) {
            // Only a non-null reply to the flip command is logged.
            if (s != null) {
                Log.i("apih", "上下翻转画面---" + s);
            }
        }
    }

    class SdStatusTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {

            return ApiHelper.getInstance().getJTD(params[0]);
        }

        // 第三步操作
        @Override
        protected void onPostExecute(String s) {
            if (s != null) {
                try {
                    Log.i("apih", "SD卡状态---" + s);
                    // tv_sdcard is hidden only when the reply contains sdstatus="1". Any other
                    // reply, such as one with sdstatus="0" or an empty string, shows it. A null
                    // reply leaves it as it was. INVISIBLE keeps the view's space in the layout.
                    if (s.contains("sdstatus=\"1\"")) {
                        tv_sdcard.setVisibility(View.INVISIBLE);
                    } else {
                        tv_sdcard.setVisibility(View.VISIBLE);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Each task keeps the shared type field as it was when the task was made, so a reply is read
     * for its own request. Every caller therefore sets type just before making the task: 0 is the
     * photo trigger, 1 is start recording and 2 is stop recording. isluxiang only changes when the
     * camera reply contains "Success".
     */
    class VedioTask extends AsyncTask<String, String, String> {
        /**
         * Copied when the task is constructed, so a later click that changes the activity's type
         * cannot alter how this reply is read.
         */
        private final int type = VedioActivity.this.type;

        @Override
        protected String doInBackground(String... params) {

            return ApiHelper.getInstance().getJTD(params[0]);
        }

        @Override
        protected void onPostExecute(String s) {
            if (s != null) {
                try {
                    // A reply with any other type, such as -1, matches no branch and is only
                    // logged.
                    if (type == 0) {
                        if (s.contains("Success")) {
                            AbToastUtil.showToast(mContext, "拍照成功");
                        } else {
                            AbToastUtil.showToast(mContext, "拍照失败,请检查SD卡");
                        }
                    } else if (type == 1) {
                        if (s.contains("Success")) {
                            isluxiang = true;
                            iv_video.setBackgroundResource(R.mipmap.v_lux);
                            iv_luxiang.setBackgroundResource(R.mipmap.v_vdio);

                            if (isTishi) {
                                AbToastUtil.showToast(mContext, "开始录像");
                            }
                        } else {
                            // A failed start shows a toast only after the time sync succeeded
                            // (isline), so the silent start from onResume stays quiet when the
                            // recorder did not confirm the time.
                            if (isline) {
                                AbToastUtil.showToast(mContext, "录像失败,请检查SD卡");
                            }
                        }
                    } else if (type == 2) {
                        if (s.contains("Success")) {
                            isluxiang = false;
                            // Both indicators are cleared on a successful stop, so neither stays
                            // lit from a blink tick that showed it.
                            iv_tag.setVisibility(View.INVISIBLE);
                            iv_tag2.setVisibility(View.GONE);
                            iv_video.setBackgroundResource(R.mipmap.v_lux_off);
                            iv_luxiang.setBackgroundResource(R.mipmap.v_vdio_off);
                            if (isTishi) {
                                AbToastUtil.showToast(mContext, "停止录像");
                            }
                        } else {
                            // A failed stop always shows a toast, whether or not isTishi is set.
                            AbToastUtil.showToast(mContext, "停止录像失败");
                        }
                    }
                    Log.i("apih", "录像/拍照---" + s);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    class ZhuceTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {

            return ApiHelper.getInstance().getJTD(params[0]);
        }

        @Override
        protected void onPostExecute(String s) {
            if (s != null) {
                try {
                    // Any non-null reply finishes the activity once isexit is set, whether that
                    // reply answers a register or an unregister.
                    if (isexit) {
                        finish();
                        Log.i("apih", "注销---" + s);
                    } else {
                        Log.i("apih", "注册---" + s);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    class JihuoTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {

            return ApiHelper.getInstance().getJTD(params[0]);
        }

        @Override
        protected void onPostExecute(String s) {
            if (s != null) {
                try {
                    Log.i("apih", "激活---" + s);

                    // 播放视频
                    try {
                        // The stream URL is built from Constants.JTD_HOST with the path
                        // /livestream/1. load() runs only after a non-null reply to the work-mode
                        // command, and an IOException from it shows a toast instead.
                        videoPlayer.setPath("rtsp://" + Constants.JTD_HOST + "/livestream/1");
                        videoPlayer.load();
                    } catch (IOException e) {
                        Toast.makeText(mContext, "播放失败", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    class TimeTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {

            return ApiHelper.getInstance().getJTD(params[0]);
        }

        @Override
        protected void onPostExecute(String s) {
            // ApiHelper gives "" when the recorder does not answer: back to the connection guide.
            if (s != null && !s.isEmpty()) {
                try {
                    Log.i("apih", "同步时间---" + s);
                    // isline is only ever set to true here, and only when the time sync reply
                    // contains "Success".
                    if (s.contains("Success")) {
                        isline = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Null also takes this branch. The guide activity is started before this one
                // finishes, and the MyDialog.dismiss call is wrapped so a failure there does not
                // interrupt the switch.
                startActivity(new Intent(mContext, PinActivity.class));
                VedioActivity.this.finish();
                try {
                    MyDialog.dismiss(mContext);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


}
