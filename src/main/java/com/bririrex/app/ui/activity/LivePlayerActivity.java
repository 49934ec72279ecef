package com.bririrex.app.ui.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.SurfaceView;
import android.view.View;

import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkContext;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.player.BasePlayer;
import com.bririrex.app.sdk.player.RtspDirectMediaPlayer;
import com.bririrex.app.ui.player.PlayerController;
import com.cam.selvonia_app.R;

import org.videolan.libvlc.EventHandler;

/**
 * The camera's live view (extras extra_uuid, extra_bssid, is_from_device_search): the camera's
 * RTSP stream at its address on the camera's Wi-Fi, under PlayerController's controls.
 */
public class LivePlayerActivity extends AbsPlayerActivity {
    private PlayerController controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_player);
        // The stored camera with this BSSID; a camera found on the Wi-Fi is at GlobalConfig.cameraHost.
        CameraDevice camera = new CameraDevice(GlobalConfig.cameraHost);
        String bssid = getIntent().getStringExtra("extra_bssid");
        for (CameraDevice device : SdkContext.getInstance().deviceService.getDevices()) {
            if (device.bssid != null && device.bssid.equals(bssid) && device.ipAddress != null) {
                camera = device;
            }
        }
        controller = new LiveController(newPlayer((SurfaceView) findViewById(R.id.live_surface)), findViewById(android.R.id.content));
        controller.setVideoName(camera.name);
        controller.registerHandler(EventHandler.getInstance());
        controller.play(streamUrl(camera), 0);
    }

    protected BasePlayer newPlayer(SurfaceView surface) {
        return new RtspDirectMediaPlayer(surface, this);
    }

    protected String streamUrl(CameraDevice camera) {
        return "rtsp://" + camera.ipAddress + "/livestream/1";
    }

    @Override
    protected void onResume() {
        super.onResume();
        controller.onResume();
    }

    @Override
    public void onBackPressed() {
        controller.exitPlayer();
    }

    @Override
    protected void onDestroy() {
        controller.unregisterHandler(EventHandler.getInstance());
        controller.onDestroy();
        super.onDestroy();
    }

    /** The controls of the live view: the bar over the video shows and hides with them. */
    private class LiveController extends PlayerController {

        LiveController(BasePlayer player, View root) {
            super(LivePlayerActivity.this, player, root);
        }

        @Override
        protected void initPlayer() {
            player.initPlayer();
        }

        @Override
        protected void handlePlayerMessage(Message msg) {
        }

        @Override
        public void onVisibilityChange(boolean visible) {
            contentView.findViewById(R.id.live_controls).setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
