/*
 * Keeps the waiting videos in a list guarded by the object's lock.
 */
package com.bririrex.app.sdk.bz.paiyouq.service;

import com.bririrex.app.sdk.bz.filemgr.model.CropParam;

import java.util.LinkedList;

/**
 * Downloaded videos waiting for the cloud upload, oldest first, each once.
 */
public class JobQueue {
    private final LinkedList<CropParam> jobs = new LinkedList<>();

    /**
     * Duplicates are found with CropParam's equals, by a scan of the whole list.
     */
    public synchronized void addJob(CropParam video) {
        if (!jobs.contains(video)) {
            jobs.add(video);
        }
    }
}
