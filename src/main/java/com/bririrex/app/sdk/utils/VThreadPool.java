/*
 * Hands work to one shared cached pool, which reuses idle threads and creates new ones when all
 * are busy.
 */
package com.bririrex.app.sdk.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs short background work on pooled threads.
 */
public class VThreadPool {
    private static final ExecutorService pool = Executors.newCachedThreadPool();

    public static void start(Runnable work) {
        pool.execute(work);
    }
}
