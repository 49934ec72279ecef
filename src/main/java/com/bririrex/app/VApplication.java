/*
 * Holds the SDK's view of the host app: the host's Application, a main-thread handler and the
 * activity last created or resumed. initApplication runs once per Application object. It registers
 * for activity callbacks, then starts the SDK's config, context, image caches and sharing, in that
 * order.
 */
package com.bririrex.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkContext;
import com.bririrex.app.ui.util.ImageCacheManager;
import com.bririrex.app.ui.util.ShareUtils;

/**
 * The camera SDK's application state. It is not the Android Application: it wraps the host's,
 * reads the SDK's configuration from it and builds the SDK's services.
 */
public class VApplication implements Application.ActivityLifecycleCallbacks {
    private static final VApplication instance = new VApplication();
    private static Application application;

    /** True until the SDK's splash has run once. */
    public boolean isNeedInitSplash = true;
    public Handler globalUiHanlder;
    public Activity curActivity;

    public static VApplication getApplication() {
        return instance;
    }

    public static Context getContext() {
        return application;
    }

    public void initApplication(Application app) {
        // Passing the same Application again does nothing; registering the callbacks twice would
        // deliver every activity event twice.
        if (application == app) {
            return;
        }
        // This is set before SdkContext.getInstance below, which reads getContext() and would
        // otherwise build its services for the previous or null context.
        application = app;
        isNeedInitSplash = true;
        curActivity = null;
        globalUiHanlder = new Handler(Looper.getMainLooper());
        app.registerActivityLifecycleCallbacks(this);
        GlobalConfig.init(app);
        SdkContext.getInstance();
        ImageCacheManager.initCaches();
        ShareUtils.getInstance().init(app);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        curActivity = activity;
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        curActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // curActivity is cleared only when the tracked activity itself is destroyed; a paused or
        // stopped activity stays in it.
        if (curActivity == activity) {
            curActivity = null;
        }
    }
}
