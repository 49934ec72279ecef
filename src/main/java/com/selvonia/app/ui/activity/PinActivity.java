/*
 * Shows a screen without the header bar whose single button opens PinNextActivity.
 */
package com.selvonia.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.selvonia.app.R;

public class PinActivity extends BaseActivity {


    private Button btn_next;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin);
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
                Intent intent = new Intent(mContext, PinNextActivity.class);
                startActivity(intent);
                // Because this screen is finished, going back from PinNextActivity does not return
                // here.
                finish();

            }
        });
    }
}
