/*
 * Shows a text guide to joining the camera's Wi-Fi and a button that opens the system Wi-Fi
 * settings.
 */
package com.bririrex.app.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.ui.util.OSUtils;
import com.cam.selvonia_app.R;

/**
 * How to connect the phone to the camera (extra guide_isunbind): join the camera's Wi-Fi, whose
 * name starts with this platform's prefix, in the system's Wi-Fi settings.
 */
public class CameraGuideActivity extends AbsActionbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Once the layout is set, the guide text is filled with the first entry of
        // GlobalConfig.platform.prefixes, upper-cased, so that array must hold at least one entry.
        setContentView(R.layout.activity_camera_guide);
        ((TextView) findViewById(R.id.guide_text)).setText(getString(R.string.device_connect_go_to_wifi_setting,
                GlobalConfig.platform.prefixes[0].toUpperCase()));
        findViewById(R.id.guide_wifi_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // openWifiSettings is static, so the click needs no reference back to this screen.
                OSUtils.openWifiSettings();
            }
        });
    }
}
