/*
 * Keeps one FileLoader per camera, made on first request, recording how far the camera's file list
 * has been paged. A connect restarts paging from zero. Clearing a camera's files also empties its
 * stored list and marks the loader cleared, so a viewer knows the files shown before are gone.
 */
package com.bririrex.app.sdk.bz.album.service;

import com.bririrex.app.sdk.bz.device.model.CameraDevice;

import java.util.HashMap;
import java.util.Map;

/**
 * The cameras' albums: the files read from each camera's card, and a loader per camera that reads
 * them page by page.
 */
public class AlbumService {
    /**
     * The map is keyed by the device object as its equals and hashCode decide, and is accessed
     * only under getFileLoader's lock.
     */
    private final Map<CameraDevice, FileLoader> loaders = new HashMap<>();

    /** A camera has connected: its album is read again from the first file. */
    public void onDeviceConnected(CameraDevice device) {
        getFileLoader(device).reset(false);
    }

    /** Forgets the files read from the camera, as after its card was removed or formatted. */
    public void clearDeviceFiles(CameraDevice device) {
        // The list, the loaded count and the loader are reset together, so the next page starts at
        // offset 0 with nothing loaded.
        device.storageInfo.fileList.clear();
        device.storageInfo.loadedNum = 0;
        getFileLoader(device).reset(true);
    }

    public synchronized FileLoader getFileLoader(CameraDevice device) {
        FileLoader loader = loaders.get(device);
        if (loader == null) {
            loader = new FileLoader();
            loaders.put(device, loader);
        }
        return loader;
    }

    /** Where reading a camera's file list has got to. */
    public static class FileLoader {
        /** The first file of the next page, and whether the list has been read to its end. */
        public int offset;
        public boolean finished;
        /** Set when the files already shown are gone, so the list is shown anew. */
        public boolean cleared;

        /** Reads from the first file again; cleared tells that the files read before are gone. */
        public void reset(boolean cleared) {
            offset = 0;
            finished = false;
            this.cleared = cleared;
        }
    }
}
