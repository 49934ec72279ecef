/*
 * Provides an init hook that ignores its Context, so calling it any number of times has no effect.
 */
package com.bririrex.app.sdk.core.language;

import android.content.Context;

/**
 * First step of GlobalConfig.init. The core of this build needs nothing set up here: its
 * languages are fixed in LanguageConfig and its settings store is started just before.
 */
public class CoreInitializer {

    public static void init(Context context) {
    }
}
