/*
 * Shares three static executors and declares onDestory for subclasses: a single thread, a fixed
 * pool of 15 threads and an unbounded cached pool.
 */
package com.selvonia.app.presenters;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class Presenter {
    public static ExecutorService SINGLE_TASK_EXECUTOR = Executors.newSingleThreadExecutor();
    public static ExecutorService LIMITED_TASK_EXECUTOR = Executors.newFixedThreadPool(15);
    public static ExecutorService FULL_TASK_EXECUTOR = Executors.newCachedThreadPool();
    public abstract void onDestory();
}
