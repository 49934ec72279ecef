package com.bririrex.app.ui.activity;

import android.app.Activity;

/**
 * The camera SDK's main screen.
 */
public class MainActivity extends Activity {
}
