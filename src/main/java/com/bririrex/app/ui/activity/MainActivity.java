/*
 * Hosts JACMainFragment in sdk_tab_container and opens the live view when that fragment asks
 * through onMsg.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.ui.fragment.JACMainFragment;
import com.cam.selvonia_app.R;

/**
 * The camera SDK's main screen: its one tab, the camera tab (JACMainFragment), visible while the
 * screen is in front.
 */
public class MainActivity extends AbsActionbarActivity {
    private JACMainFragment cameraTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sdk_main);
        // Looking the fragment up first reuses the one the fragment manager restored after
        // recreation, instead of adding a second copy.
        cameraTab = (JACMainFragment) getFragmentManager().findFragmentById(R.id.sdk_tab_container);
        if (cameraTab == null) {
            cameraTab = new JACMainFragment();
            getFragmentManager().beginTransaction().add(R.id.sdk_tab_container, cameraTab).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The tab is told it is visible on every resume, because other screens such as the live
        // view come in front of it.
        cameraTab.setUserVisible(true);
    }

    /** android.R.id.checkbox with a camera: enter it, which opens its live view. */
    @Override
    public boolean onMsg(int what, Object arg) {
        if (what == android.R.id.checkbox && arg instanceof CameraDevice) {
            CameraDevice device = (CameraDevice) arg;
            Intent intent = new Intent(this, LivePlayerActivity.class);
            intent.putExtra("extra_uuid", device.uuid);
            intent.putExtra("extra_bssid", device.bssid);
            // SINGLE_TOP reuses the live view when it is already on top, instead of stacking
            // another.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            return true;
        }
        // Other codes, or an argument that is not a camera, fall through to the base, which
        // refuses them.
        return super.onMsg(what, arg);
    }
}
