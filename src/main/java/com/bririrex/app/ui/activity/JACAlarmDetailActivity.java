/*
 * Reads an AlarmRecord from the intent and fills six text views, each through a format string
 * resource with the record's values as its arguments.
 */
package com.bririrex.app.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.bririrex.app.sdk.bz.alarm.model.AlarmRecord;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.cam.selvonia_app.R;

/**
 * Shows one collision alarm (extra jac_alarm_detail): its time, place, speed and the links to its
 * thumbnail and videos. Without a record there is nothing to show.
 */
public class JACAlarmDetailActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AlarmRecord record = (AlarmRecord) getIntent().getSerializableExtra("jac_alarm_detail");
        if (record == null) {
            // Closing before setContentView means an intent without the record never shows a blank
            // layout.
            finish();
            return;
        }
        setContentView(R.layout.activity_jac_alarm_detail);
        show(R.id.alarm_time, R.string.alarm_detail_time, TimeUtils.formatFull(record.getTime(), true));
        // The place string gets two arguments, latitude then longitude, so its format needs two
        // placeholders in that order.
        show(R.id.alarm_place, R.string.alarm_detail_place, record.getLatitude(), record.getLongitude());
        show(R.id.alarm_speed, R.string.alarm_detail_speed, record.getSpeed());
        show(R.id.alarm_thumbnail, R.string.alarm_detail_thumbnail, record.getThumbnailUrl());
        show(R.id.alarm_video, R.string.alarm_detail_video, record.getVideoUrl());
        show(R.id.alarm_hd_video, R.string.alarm_detail_hd_video, record.getHdUrl());
    }

    /**
     * Formats the resource with args and puts the result in the view with that id; every id passed
     * must name a TextView in this layout.
     */
    private void show(int id, int format, Object... args) {
        ((TextView) findViewById(id)).setText(getString(format, args));
    }
}
