package com.bririrex.app.sdk.bz.b.download;

import android.content.Context;
import android.media.MediaScannerConnection;

import com.bririrex.app.sdk.bz.filemgr.model.DownloadFile2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The known files of one kind, by name, held in memory: those still on the camera and those
 * downloaded. devId selects one camera's files.
 */
public class MediaFileDao<T extends DownloadFile2> {
    private final Context context;
    private final Map<String, T> files = new LinkedHashMap<>();

    public MediaFileDao(Context context) {
        this.context = context;
    }

    public synchronized void insert(T file) {
        files.put(file.name, file);
    }

    public void update(T file) {
        insert(file);
    }

    public void updateSize(T file) {
        insert(file);
    }

    public synchronized void deleteByName(String name) {
        files.remove(name);
    }

    public synchronized T queryByName(String name, boolean ignoreCase) {
        for (T f : files.values()) {
            if (ignoreCase ? f.name.equalsIgnoreCase(name) : f.name.equals(name)) {
                return f;
            }
        }
        return null;
    }

    public synchronized T queryByPath(String localPath, boolean ignoreCase) {
        for (T f : files.values()) {
            if (f.localPath != null && (ignoreCase ? f.localPath.equalsIgnoreCase(localPath) : f.localPath.equals(localPath))) {
                return f;
            }
        }
        return null;
    }

    public T queryByPath(String localPath) {
        return queryByPath(localPath, false);
    }

    /** The camera's files that are downloaded. */
    public List<T> queryLocalFiles(long devId) {
        return query(devId, true);
    }

    /** The camera's files that are not downloaded yet. */
    public List<T> queryDeviceFiles(long devId) {
        return query(devId, false);
    }

    public int countFiles(long devId) {
        return query(devId, true).size() + query(devId, false).size();
    }

    private synchronized List<T> query(long devId, boolean downloaded) {
        List<T> list = new ArrayList<>();
        for (T f : files.values()) {
            if (f.devId == devId && f.isDownloaded == downloaded && !f.isDeleted) {
                list.add(f);
            }
        }
        return list;
    }

    /** Has the phone's media store scan the files, so its gallery shows them. */
    public void refreshPaths(String[] paths) {
        MediaScannerConnection.scanFile(context, paths, null, null);
    }
}
