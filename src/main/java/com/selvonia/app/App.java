/*
 * Application subclass that stores itself in a static field during onCreate and keeps a list of
 * open activities. getInstance and getContext return null until onCreate has run. Activities
 * register and unregister themselves, and exitAllActivity finishes them all.
 */
package com.selvonia.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: gives static access to itself and keeps the open activities so they can all be closed at once.
 */
public class App extends Application {

    private static App instance;
    /**
     * Holds no duplicates, because addActivity checks contains first.
     */
    private final List<Activity> activities = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static App getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    /** The versionName of this build, e.g. "1.8.2". */
    public static String getVersionName() {
        return BuildConfig.VERSION_NAME;
    }

    public void addActivity(Activity activity) {
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /** Finishes every registered activity. */
    public void exitAllActivity() {
        // Loops over a copy, so removeActivity calls that reach the list while the loop runs
        // cannot disturb the iteration.
        for (Activity activity : new ArrayList<>(activities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        // Cleared at once, so later removeActivity calls from the finished activities find nothing
        // to remove.
        activities.clear();
    }
}
