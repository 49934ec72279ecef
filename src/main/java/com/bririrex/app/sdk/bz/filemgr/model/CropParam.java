package com.bririrex.app.sdk.bz.filemgr.model;

import com.bririrex.app.sdk.utils.StringUtils;

import java.io.File;

/**
 * A video on the camera, or a clip cut from one. type 3: fetched over HTTP on port 80. Its preview
 * clip has "_T" before the extension, beside it on the camera and on the phone.
 */
public class CropParam extends DownloadFile2 {
    public boolean urgent;
    public boolean specialRecord;
    /** Start and end positions read from the video's GPS data. */
    public String gpsPrimary, gpsSecondary;
    /** Recording start and length, in ms. */
    public long startTime, duration;

    @Override
    public boolean isVideo() {
        return true;
    }

    /** remotePath, or else the name the camera serves it under. */
    public String getRemotePath() {
        return StringUtils.isEmpty(remotePath) ? name : remotePath;
    }

    public String getThumbRemotePath() {
        return thumbOf(getRemotePath());
    }

    public String getThumbLocalPath() {
        // localPath must be set, since thumbOf calls lastIndexOf on it and a null one throws.
        return thumbOf(localPath);
    }

    /** The phone's preview clip of a video (file:// URI or path), when it is there; else null. */
    public static String getCropPath(String uri) {
        String clip = thumbOf(uri.startsWith("file://") ? uri.substring(7) : uri);
        return new File(clip).exists() ? clip : null;
    }

    /** A path as a file:// URI string. */
    public static String toUriString(String path) {
        return "file://" + path;
    }

    private static String thumbOf(String path) {
        int dot = path.lastIndexOf('.');
        // A dot counts as an extension only after the last '/': "/a/b.MP4" gives "/a/b_T.MP4",
        // while "/a.b/c" gives "/a.b/c_T" and "c" gives "c_T".
        return dot > path.lastIndexOf('/') ? path.substring(0, dot) + "_T" + path.substring(dot) : path + "_T";
    }
}
