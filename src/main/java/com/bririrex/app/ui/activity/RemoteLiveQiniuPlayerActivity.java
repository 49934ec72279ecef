/*
 * Reuses LivePlayerActivity's whole screen and swaps only the three hooks: an ijkplayer player,
 * the cloud's play URL and mode 0. The usage counters live in RemoteVodInfo's static fields and
 * are copied to PreferenceStore right after each change.
 */
package com.bririrex.app.ui.activity;

import android.os.Bundle;
import android.view.SurfaceView;

import com.bririrex.app.sdk.SdkContext;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.vod.service.RemoteVodInfo;
import com.bririrex.app.sdk.player.BasePlayer;
import com.bririrex.app.sdk.player.IjkVideoPlayer;
import com.bririrex.app.sdk.pref.PreferenceStore;
import com.bririrex.app.sdk.utils.VRunnable;

/**
 * The camera's live view through the cloud (extras extra_uuid, extra_bssid): the stream the cloud
 * gave for the remote preview (VodService.playUrl), played with ijkplayer. Each preview counts
 * once against the day's limit, and its started minutes add to the day's used time; leaving it
 * ends the preview with the cloud.
 */
public class RemoteLiveQiniuPlayerActivity extends LivePlayerActivity {
    private long startTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startTime = System.currentTimeMillis();
        // Counted after super.onCreate, once for each creation of this screen.
        RemoteVodInfo.usedCount++;
        PreferenceStore.put("remote_last_num_tagint", RemoteVodInfo.usedCount);
    }

    @Override
    protected BasePlayer newPlayer(SurfaceView surface) {
        return new IjkVideoPlayer(surface, this);
    }

    @Override
    protected String streamUrl(CameraDevice camera) {
        // The camera argument is ignored; the address comes from vodService.
        return SdkContext.getInstance().vodService.playUrl;
    }

    @Override
    protected int playMode() {
        return 0;
    }

    @Override
    protected void onDestroy() {
        // Rounds started minutes up: 61 s gives (61000 + 59999) / 60000 = 2, and exactly 60 s
        // gives 1.
        RemoteVodInfo.usedTime += (int) ((System.currentTimeMillis() - startTime + 59999) / 60000);
        PreferenceStore.put("remote_last_time_tagint", RemoteVodInfo.usedTime);
        // stopRemote runs on its own thread, so onDestroy does not wait for it.
        new VRunnable("stopRemote") {
            @Override
            public void vrun() {
                SdkContext.getInstance().vodService.stopRemote();
            }
        }.start();
        super.onDestroy();
    }
}
