/*
 * Activity that reads the url and type extras, builds the play path and loads it into the
 * VideoPlayer, acting as its VideoListener. Playback starts once the player is prepared and the
 * activity is resumed, whichever comes later. The spinner hides on prepare or on any failure, and
 * the player is released in onDestroy.
 */
package com.selvonia.app.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.baselibrary.utils.AbToastUtil;
import com.selvonia.app.R;
import com.selvonia.app.utils.DownloadFile;
import com.selvonia.app.utils.VideoListener;
import com.selvonia.app.utils.VideoPlayer;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Plays one video. Extras: "url" and "type" ("0" = a file on the recorder, played over HTTP;
 * anything else = a local file path).
 */
public class VedioPayActivity extends BaseActivity implements VideoListener {

    private VideoPlayer videoPlayer;
    private ProgressBar progressBar;
    /**
     * True between onResume and onPause, so onPrepared starts playback only while the screen is in
     * front.
     */
    private boolean resumed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.media_vedio_pay);
        videoPlayer = findViewById(R.id.videoplayer);
        progressBar = findViewById(R.id.progressBar);
        videoPlayer.setVideoListener(this);

        String url = getIntent().getStringExtra("url");
        // With no url there is nothing to play, so the screen closes before loading.
        if (url == null) {
            finish();
            return;
        }
        // Recorder paths carry the trailing space of the list parser.
        url = url.trim();
        // The title is the last path segment, e.g. "/a/b/clip.mp4" gives "clip.mp4"; a path
        // without a slash is used whole.
        setTitle(url.substring(url.lastIndexOf("/") + 1));
        // Type "0" turns the recorder path into an HTTP URL on the recorder; any other or missing
        // type plays the string as a local path.
        videoPlayer.setPath("0".equals(getIntent().getStringExtra("type")) ? DownloadFile.recorderUrl(url) : url);
        try {
            videoPlayer.load();
        } catch (IOException e) {
            e.printStackTrace();
            progressBar.setVisibility(View.GONE);
            AbToastUtil.showToast(mContext, "播放失败");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Resumes playback on return to the screen. On the first show the player may not be
        // prepared yet, so onPrepared also starts it if the screen is still resumed.
        videoPlayer.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        videoPlayer.pause();
    }

    @Override
    protected void onDestroy() {
        // Released before super.onDestroy. This also runs after an early finish for a missing url,
        // since the player was already found.
        videoPlayer.release();
        super.onDestroy();
    }

    @Override
    public void onPrepared(IMediaPlayer iMediaPlayer) {
        progressBar.setVisibility(View.GONE);
        if (resumed) {
            videoPlayer.start();
        }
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
        progressBar.setVisibility(View.GONE);
        AbToastUtil.showToast(mContext, "播放失败");
        // Returning true reports the error as handled by this listener after the toast.
        return true;
    }
}
