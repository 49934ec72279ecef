/*
 * Loads the clip paths and lengths from the intent, lists the clips by file name, and plays the
 * picked one through a PlayerController that ignores player messages. The share button reads the
 * crop bar, where progress marks the start and secondary progress the end, and hands the range to
 * VideoCompressor.cut. Only when the cut finishes does the share run, on the global UI handler.
 */
package com.bririrex.app.ui.activity;

import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.bz.compress.CompressListener;
import com.bririrex.app.sdk.bz.compress.VideoCompressor;
import com.bririrex.app.sdk.bz.filemgr.model.CropParam;
import com.bririrex.app.sdk.player.IjkVideoPlayer;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.ui.player.PlayerController;
import com.bririrex.app.ui.util.ShareUtils;
import com.bririrex.app.ui.util.ToastUtils;
import com.bririrex.app.ui.widget.seekbar.TimeCropSeekBar;
import com.cam.selvonia_app.R;

import org.videolan.libvlc.EventHandler;

/**
 * Crops videos before sharing them to the square (extras all_res_list, all_duration_list,
 * extra_video_share). Offered only where GlobalConfig.supportsOnroad(). The picked clip plays in
 * the SDK's player; the part picked on the TimeCropSeekBar is cut out beside the clip (the crop
 * copy ShareUtils offers) and the clip handed to ShareUtils.
 */
public class ShareVideoCropActivity extends AbsPlayerActivity {
    /** The shortest part that may be cut out, in ms. */
    private static final int MIN_CROP_MS = 3000;

    /**
     * Clip paths from all_res_list; durations holds their lengths at the same indices and may be
     * missing or shorter.
     */
    private String[] clips;
    private long[] durations;
    /**
     * Index of the clip now playing, read by cropAndShare.
     */
    private int current;
    private PlayerController controller;
    private TimeCropSeekBar cropBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_video_crop);
        clips = getIntent().getStringArrayExtra("all_res_list");
        durations = getIntent().getLongArrayExtra("all_duration_list");
        IjkVideoPlayer player = new IjkVideoPlayer((SurfaceView) findViewById(R.id.live_surface), this);
        controller = new PlayerController(this, player, findViewById(android.R.id.content)) {
            @Override
            protected void initPlayer() {
                player.initPlayer();
            }

            @Override
            protected void handlePlayerMessage(Message msg) {
            }
        };
        controller.registerHandler(EventHandler.getInstance());
        cropBar = findViewById(R.id.crop_seek_bar);
        LinearLayout list = findViewById(R.id.crop_clips);
        for (int i = 0; i < clips.length; i++) {
            // A final copy of i, so each row's listener opens its own clip.
            final int index = i;
            TextView item = new TextView(this);
            item.setText(FileUtils.getFileName(clips[i]));
            item.setPadding(24, 0, 24, 0);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showClip(index);
                }
            });
            list.addView(item);
        }
        findViewById(R.id.crop_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropAndShare();
            }
        });
        // Opens the first clip at once, so all_res_list must hold at least one path.
        showClip(0);
    }

    /** Plays the clip with all of it picked; its length comes from all_duration_list. */
    private void showClip(int index) {
        current = index;
        // Without a length for this index, the range is 0.
        cropBar.setRange(durations != null && index < durations.length ? (int) durations[index] : 0);
        controller.setVideoName(clips[index]);
        controller.play(clips[index], 0);
    }

    private void cropAndShare() {
        final CropParam crop = new CropParam();
        crop.localPath = clips[current];
        crop.name = FileUtils.getFileName(crop.localPath);
        // The crop's start is the bar's progress, and its length is secondary progress minus
        // progress.
        crop.startTime = cropBar.getProgress();
        crop.duration = cropBar.getSecondaryProgress() - cropBar.getProgress();
        // For example, a start of 2000 and an end of 4500 give 2500, below 3000, so a toast shows
        // and nothing is cut.
        if (crop.duration < MIN_CROP_MS) {
            ToastUtils.showShort(R.string.share_crop_too_short);
            return;
        }
        // The cut part goes to the CropParam's thumb path, while the share below uses the clip's
        // own URI with the crop length.
        VideoCompressor.getInstance(this).cut(crop.localPath, crop.getThumbLocalPath(), crop.startTime,
                crop.duration, new CompressListener() {
                    public void onStart(String id) {
                    }

                    public void onProgressChanged(String targetFile, int progress, Object ext) {
                    }

                    public void onFinish(String targetFile) {
                        // The share is posted to the application's globalUiHanlder rather than run
                        // inside the listener.
                        VApplication.getApplication().globalUiHanlder.post(new Runnable() {
                            public void run() {
                                ShareUtils.getInstance().shareFileWithDuration(ShareVideoCropActivity.this, false, "",
                                        Uri.parse(CropParam.toUriString(crop.localPath)), crop.duration, ShareUtils.TYPE_VIDEO);
                            }
                        });
                    }

                    public void onError(String targetFile) {
                        ToastUtils.showShort(R.string.share_crop_failed);
                    }

                    public boolean isCanceled() {
                        // The cut is reported as cancelled once this screen is finishing.
                        return isFinishing();
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // Back goes through the controller, as in the live view.
        controller.exitPlayer();
    }

    @Override
    protected void onDestroy() {
        // Unregistered before the controller is destroyed, matching the registration in onCreate.
        controller.unregisterHandler(EventHandler.getInstance());
        controller.onDestroy();
        super.onDestroy();
    }
}
