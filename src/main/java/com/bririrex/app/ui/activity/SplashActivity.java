/*
 * Runs only to forward and close: it clears the application's isNeedInitSplash flag, builds the
 * intent for the next screen, starts it and finishes, so back never returns here.
 */
package com.bririrex.app.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.bririrex.app.VApplication;
import com.bririrex.app.ui.util.weak.SdkUtils;

/**
 * The SDK's first screen: it marks the SDK started, then opens the camera screen, or the alarm
 * detail when it was started from a collision message.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VApplication.getApplication().isNeedInitSplash = false;
        Intent intent = new Intent(this, MainActivity.class);
        // Both conditions are needed: a push start with no held SdkUtils.collisionInfo still falls
        // back to MainActivity.
        if (getIntent().getBooleanExtra("from_push_msg", false) && SdkUtils.collisionInfo != null) {
            intent = new Intent(this, JACAlarmDetailActivity.class);
            intent.putExtra("jac_alarm_detail", SdkUtils.collisionInfo);
        }
        startActivity(intent);
        finish();
    }
}
