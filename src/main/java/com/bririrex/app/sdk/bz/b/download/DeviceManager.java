package com.bririrex.app.sdk.bz.b.download;

import android.content.Context;

import com.bririrex.app.sdk.SdkContext;
import com.bririrex.app.sdk.bz.filemgr.model.CropParam;
import com.bririrex.app.sdk.bz.filemgr.model.DownloadFile2;
import com.bririrex.app.sdk.bz.filemgr.model.ImageFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The file module: the cameras' photos and videos, the album of downloaded ones and each camera's
 * download manager. Its messages (0x3xxxx ids) go out through the SDK's message centre.
 */
public class DeviceManager {
    public final MediaFileDao<ImageFile> imageDao;
    public final MediaFileDao<CropParam> videoDao;
    public final Album albumStore = new Album();
    public final Registry downloadRegistry = new Registry();
    /** The last file listing a camera sent. */
    public List<DownloadFile2> deviceFiles = new ArrayList<>();

    /** The downloaded files of every camera, newest first. */
    public class Album {
        public final List<DownloadFile2> files = new ArrayList<>();

        public synchronized void refresh() {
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
        imageDao = new MediaFileDao<>(context);
        videoDao = new MediaFileDao<>(context);
    }

    public void notifyMessage(int what, Object obj) {
        SdkContext.getInstance().msgCenter.notifyMsg(what, obj);
    }

    public void onFilesUpdated(List<DownloadFile2> files) {
        deviceFiles = files;
    }
}
