package com.bririrex.app.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.bririrex.app.sdk.bz.alarm.model.AlarmRecord;

/**
 * Shows one collision alarm: its times, place, speed and video addresses.
 */
public class JACAlarmDetailActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AlarmRecord record = (AlarmRecord) getIntent().getSerializableExtra("jac_alarm_detail");
        TextView detail = new TextView(this);
        detail.setText(record == null ? "" : record.toString());
        setContentView(detail);
    }
}
