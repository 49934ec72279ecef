/*
 * Owns the local file tables, the per-camera download managers and the fan-out of download
 * progress. On each camera connect it finds or makes the camera's DeviceDownloadManager in the
 * registry, starts it and triggers a file-list request. FileCommandHandler, registered in the
 * constructor, feeds the listed files back to that manager. The manager reports download events to
 * this object, which forwards them to every listener. Album.refresh rebuilds the downloaded list
 * from both tables for every camera seen so far.
 */
package com.bririrex.app.sdk.bz.b.download;

import android.content.Context;

import com.bririrex.app.sdk.SdkContext;
import com.bririrex.app.sdk.bz.album.dao.ImageDao;
import com.bririrex.app.sdk.bz.album.dao.VideoDao;
import com.bririrex.app.sdk.bz.device.AlarmListener;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.filemgr.DownloadListener;
import com.bririrex.app.sdk.bz.filemgr.model.CropParam;
import com.bririrex.app.sdk.bz.filemgr.model.DownloadFile2;
import com.bririrex.app.sdk.bz.filemgr.model.FileStats;
import com.bririrex.app.sdk.bz.filemgr.model.ImageFile;
import com.bririrex.app.sdk.bz.wifi.filter.WifiFilter;
import com.bririrex.app.sdk.service.HandlerRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The file module: the cameras' photos and videos, the album of downloaded ones and each camera's
 * download manager, made when the camera first connects (it hears the device manager's connects).
 * Its messages (0x3xxxx ids) go out through the SDK's message centre; each file's download state
 * goes to the download listeners.
 */
public class DeviceManager implements AlarmListener, DownloadListener {
    public final MediaFileDao<ImageFile> imageDao;
    public final MediaFileDao<CropParam> videoDao;
    public final Album albumStore = new Album();
    public final Registry downloadRegistry = new Registry();
    /** The last file listing a camera sent. */
    public List<DownloadFile2> deviceFiles = new ArrayList<>();
    /**
     * The list is copy-on-write, so a listener can add or remove listeners while an event is being
     * sent without breaking the loop.
     */
    public final List<DownloadListener> downloadListeners = new CopyOnWriteArrayList<>();

    /** The downloaded files of every camera, newest first. */
    public class Album {
        public final List<DownloadFile2> files = new ArrayList<>();

        public synchronized void refresh() {
            // The list is rebuilt from scratch each time. It takes the images and then the videos
            // of each camera that has a manager (each camera connected since start), then sorts
            // them by DownloadFile2's own ordering.
            files.clear();
            for (int devId : downloadRegistry.managers.keySet()) {
                files.addAll(imageDao.queryLocalFiles(devId));
                files.addAll(videoDao.queryLocalFiles(devId));
            }
            Collections.sort(files);
        }
    }

    /** The download manager of each camera, by its id (WifiFilter.getDevId). */
    public static class Registry {
        public final Map<Integer, DeviceDownloadManager> managers = new HashMap<>();
    }

    public DeviceManager(Context context) {
        imageDao = new MediaFileDao<>(context, ImageDao.CONTENT_URI, ImageFile.class);
        videoDao = new MediaFileDao<>(context, VideoDao.CONTENT_URI, CropParam.class);
        // Registering here means file command replies reach FileCommandHandler from the moment
        // this module exists.
        HandlerRegistry.getInstance().register("file", null, new FileCommandHandler(this));
    }

    /** The camera's download manager starts (made on its first connect) and asks for its files. */
    @Override
    public void onDeviceConnected(CameraDevice device) {
        int devId = WifiFilter.getDevId(device);
        DeviceDownloadManager manager;
        // Lookup and creation happen under one lock, so two connects of the same camera cannot
        // make two managers.
        synchronized (downloadRegistry) {
            manager = downloadRegistry.managers.get(devId);
            if (manager == null) {
                // This module is passed both as the manager's owner and as its download listener,
                // so the manager's events arrive at onStart through onError below.
                manager = new DeviceDownloadManager(this, device, devId, this);
                downloadRegistry.managers.put(devId, manager);
            }
        }
        // This call runs outside the lock, so other cameras' connects are not held up while it
        // runs.
        manager.onDeviceConnected(device);
        // as on the camera's message that its files changed
        manager.msgArrival(263170, device);
    }

    public void notifyMessage(int what, Object obj) {
        // The SdkContext is looked up on each call, so messages go to whichever message centre is
        // current.
        SdkContext.getInstance().msgCenter.notifyMsg(what, obj);
    }

    public void onFilesUpdated(List<DownloadFile2> files) {
        deviceFiles = files;
    }

    @Override
    public void onStart(FileStats stats) {
        // Each event reaches the listeners in the order they were added.
        for (DownloadListener l : downloadListeners) {
            l.onStart(stats);
        }
    }

    @Override
    public void onProgress(FileStats stats) {
        for (DownloadListener l : downloadListeners) {
            l.onProgress(stats);
        }
    }

    @Override
    public void onStop(FileStats stats) {
        for (DownloadListener l : downloadListeners) {
            l.onStop(stats);
        }
    }

    @Override
    public void onFinish(FileStats stats) {
        for (DownloadListener l : downloadListeners) {
            l.onFinish(stats);
        }
    }

    @Override
    public void onError(FileStats stats) {
        for (DownloadListener l : downloadListeners) {
            l.onError(stats);
        }
    }
}
