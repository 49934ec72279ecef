/*
 * Shows a screen without the header bar whose button sends the user to the system Wi-Fi settings
 * and then shuts this app down.
 */
package com.selvonia.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.selvonia.app.App;
import com.selvonia.app.R;

public class PinNextActivity extends BaseActivity {


    private Button btn_next;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pinnext);
        setHeadVisibility(false);
        initView();
        initData();
    }


    void initView() {
        btn_next = findViewById(R.id.btn_next);
    }

    void initData() {
        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The settings screen is launched before the shutdown steps, so the request is
                // already with the system when the process ends.
                startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                finish();

                App.getInstance().exitAllActivity();
                // After exitAllActivity, the process is killed outright, so no code in this app
                // runs after this line.
                android.os.Process.killProcess(android.os.Process.myPid());

            }
        });
    }
}
