/*
 * Computes every SDK storage path once, when the class loads, from the app's storage root;
 * getThumbDir builds the per-camera folders on top of rootDir.
 */
package com.bririrex.app.sdk.network.wifi;

import android.content.Context;

import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.utils.FileUtils;

import java.io.File;

/**
 * Where the SDK keeps camera files on the phone: rootDir (ending with '/') holds one folder per
 * camera, named after its folderName, and "temp".
 */
public class PathConfig {
    /**
     * Must stay the first field: statics are initialised in textual order, so the paths below
     * would otherwise read rootDir as null and begin with "null".
     */
    public static String rootDir = root();
    /** Downloaded camera files and the sport packs unpacked beside them. */
    public static String DOWNLOAD_COMPLETE_PATH = rootDir + "download/";
    /** Sport data cut to the videos saved on the phone. */
    public static String SPORT_SAVE_PATH = rootDir + "sport/";
    /** Sport data fetched from a camera, one file per camera name. */
    public static String DEVICE_SPORT_PATH = rootDir + "devsport/";
    /** The folders of the image caches (ImageCacheManager). */
    public static String diskCacheDir = rootDir + "cache/disk/";
    public static String imageCacheDir = rootDir + "cache/image/";

    private static String root() {
        Context context = VApplication.getContext();
        // Runs once, at class load; a root chosen before a context exists stays in use, since the
        // fields are not recomputed.
        File base = context == null ? null : context.getExternalFilesDir(null);
        // getExternalFilesDir gives null when external storage is unavailable; then internal files
        // are used, and with no context the JVM temp folder.
        if (base == null) {
            base = context != null ? context.getFilesDir() : new File(System.getProperty("java.io.tmpdir"));
        }
        return base.getAbsolutePath() + "/camera/";
    }

    /** The folder (ending with '/', made when missing) of the camera's thumbnails of one kind. */
    public static String getThumbDir(CameraDevice device, int kind) {
        // Example: kind 2 gives rootDir + the trimmed folder name + "/thumb2/".
        String dir = rootDir + FileUtils.forceTrimFileName(device.folderName) + "/thumb" + kind + "/";
        FileUtils.createIfNoExists(dir);
        return dir;
    }
}
