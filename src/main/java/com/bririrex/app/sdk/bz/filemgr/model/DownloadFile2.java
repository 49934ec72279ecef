/*
 * Holds one camera file's identity, location and download state; subclasses add video or photo
 * details and override isVideo. Identity, hashing and ordering all go by name only, so two objects
 * with the same name collapse into one in sets and maps whatever their other fields hold.
 */
package com.bririrex.app.sdk.bz.filemgr.model;

/**
 * A file on the camera that may be downloaded. Files are the same when their names are; queues sort
 * them newest first, since camera names start with the recording time.
 */
public class DownloadFile2 implements Comparable<DownloadFile2> {
    public String name;
    /** The camera the file is on (WifiFilter.getDevId). */
    public int devId;
    /** Where the download is written. */
    public String localPath;
    /** Where the camera serves it, when not under its name; may be a full http URL. */
    public String remotePath;
    /** The path on the camera's card, such as "A:\\DCIM\\x.MP4". */
    public String devicePath;
    public long fileSize;
    public int type;
    /** 0 plain; 3 a clip cut for download ahead of all others; 8 kept on the camera. */
    public int cropState;
    public boolean needDownload;
    public int retryCount;
    public boolean isDownloaded;
    public boolean isDeleted;

    /** True for a file of a rear (sub) camera, whose name carries "_A" after its time. */
    public static boolean matches(String name) {
        return name != null && name.contains("_A");
    }

    public boolean isVideo() {
        return false;
    }

    /** Forgets the download state, as for a file no longer on the camera. */
    public void reset() {
        // Paths, size, cropState and isDeleted are left as they are; only the three download flags
        // are cleared.
        needDownload = false;
        retryCount = 0;
        isDownloaded = false;
    }

    @Override
    public int compareTo(DownloadFile2 other) {
        // Operands are reversed for descending order, so "B.MP4" sorts before "A.MP4"; a null name
        // compares as the text "null".
        return String.valueOf(other.name).compareTo(String.valueOf(name));
    }

    @Override
    public boolean equals(Object o) {
        // String.valueOf turns a null name into "null", so two nameless files are equal and the
        // comparison cannot throw on a null name.
        return o instanceof DownloadFile2 && String.valueOf(name).equals(String.valueOf(((DownloadFile2) o).name));
    }

    @Override
    public int hashCode() {
        return String.valueOf(name).hashCode();
    }
}
