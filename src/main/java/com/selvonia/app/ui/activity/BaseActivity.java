/*
 * Base activity that wraps each subclass layout in a shared frame with a head bar and routes the
 * loading dialog to MyDialog. It registers itself with App in onCreate and unregisters in
 * onDestroy. setContentView must be called before the head bar exists; until then,
 * setHeadVisibility only remembers its value and onTitleChanged skips the head bar.
 */
package com.selvonia.app.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvonia.app.App;
import com.selvonia.app.R;
import com.selvonia.app.utils.MyDialog;

/**
 * Base of the app's screens: a head bar (back button + title) above the subclass's layout, a loading dialog,
 * and registration with {@link App} so that every screen can be closed at once.
 */
public class BaseActivity extends Activity {

    protected Context mContext;
    private View head;
    private TextView tvTitle;
    /**
     * Remembered so that a setHeadVisibility call made before setContentView still applies once
     * the head bar is inflated.
     */
    private boolean headVisible = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        App.getInstance().addActivity(this);
    }

    /** Puts the layout under the head bar. */
    @Override
    public void setContentView(int layoutResID) {
        // The subclass layout is not set directly: the base frame is set first, and the layout is
        // then inflated into base_content.
        super.setContentView(R.layout.base_activity);
        head = findViewById(R.id.base_head);
        tvTitle = findViewById(R.id.base_title);
        // Shows any title set before setContentView, which onTitleChanged could not show while
        // tvTitle was null.
        tvTitle.setText(getTitle());
        findViewById(R.id.base_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setHeadVisibility(headVisible);
        getLayoutInflater().inflate(layoutResID, (ViewGroup) findViewById(R.id.base_content), true);
    }

    public void setHeadVisibility(boolean visible) {
        headVisible = visible;
        if (head != null) {
            head.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /** Any setTitle call lands here: shows the title in the head bar. */
    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        if (tvTitle != null) {
            tvTitle.setText(title);
        }
    }

    public void showLoadDialog() {
        MyDialog.show(this, null);
    }

    public void showLoadDialog(String msg) {
        MyDialog.show(this, msg);
    }

    public void dismissLoadDialog() {
        MyDialog.dismiss(this);
    }

    @Override
    protected void onDestroy() {
        // Dismisses any loading dialog shown for this activity before it goes, then drops the
        // activity from App's list.
        MyDialog.dismiss(this);
        App.getInstance().removeActivity(this);
        super.onDestroy();
    }
}
