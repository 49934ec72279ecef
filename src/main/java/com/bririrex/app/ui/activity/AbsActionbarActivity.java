/*
 * Shared activity base: turns on the action bar's up arrow, makes it close the screen, and gives
 * fragments a message hook that subclasses override.
 */
package com.bririrex.app.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

/**
 * Base of the SDK's screens: an action bar whose home button goes back, and onMsg, through which
 * the screen's fragments ask it for something.
 */
public abstract class AbsActionbarActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        // getActionBar is null when the theme has no action bar, and then the up arrow is skipped.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /** A request from a fragment; true when the screen took it. */
    public boolean onMsg(int what, Object arg) {
        // The default refuses every request; overrides handle their own codes and fall back to
        // super for the rest.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
