/*
 * The same guide as CameraGuideActivity, but the instructions live entirely in the layout's
 * picture; only the settings button is wired here.
 */
package com.bririrex.app.ui.activity;

import android.os.Bundle;
import android.view.View;

import com.bririrex.app.ui.util.OSUtils;
import com.cam.selvonia_app.R;

/**
 * The connection guide as one picture (the ami and cre platforms), with the way to the system's
 * Wi-Fi settings, where the phone joins the camera's Wi-Fi.
 */
public class CameraGuideActivityOneImg extends AbsActionbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_guide_one_img);
        findViewById(R.id.guide_wifi_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This only opens the system Wi-Fi settings; the guide is not finished and stays
                // underneath for the user to return to.
                OSUtils.openWifiSettings();
            }
        });
    }
}
