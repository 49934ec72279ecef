/*
 * Static helpers for path strings and files. Some split names, extensions and drives on '/' and
 * ':' or format byte sizes. Others wrap java.io.File and Files to delete, create and copy; most
 * work on the strings alone, and DeleteFolder recurses through a folder tree.
 */
package com.bririrex.app.sdk.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

/**
 * File name and file helpers.
 */
public class FileUtils {

    /** The part after the last '/', or the whole string when there is none; null stays null. */
    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        // With no '/', lastIndexOf gives -1 and substring(0) returns the whole path; a trailing
        // '/' gives "".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** A size in bytes as text: B, KB, MB or GB, one decimal from KB on ("1.5MB"). */
    public static String showFileSize(long size) {
        String[] units = {"B", "KB", "MB", "GB"};
        double value = size;
        int unit = 0;
        // Divides by 1024 until the value is below 1024 or the unit is GB. 1572864 becomes 1536
        // and then 1.5, giving "1.5MB"; larger sizes stay in GB.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // Byte counts keep the exact integer ("512B"), and Locale.US keeps the decimal separator a
        // dot.
        return unit == 0 ? size + units[0] : String.format(java.util.Locale.US, "%.1f%s", value, units[unit]);
    }

    /** Deletes a file; true when it is gone afterwards. */
    public static boolean deleteFile(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        // A file that does not exist counts as deleted and gives true.
        return !file.exists() || file.delete();
    }

    /** The name with every character a file system may refuse (\ / : * ? " < > | and controls) made '_'. */
    public static String forceTrimFileName(String name) {
        if (name == null) {
            return "";
        }
        // Trims first, then replaces each refused character with one '_', so the trimmed length is
        // unchanged.
        return name.trim().replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
    }

    /** The path without its extension: "/a/b.tar" gives "/a/b"; a dot in a folder name is no extension. */
    public static String getFileNameNoEx(String path) {
        int dot = path.lastIndexOf('.');
        // Only a dot after the last '/' counts: "/a.b/c" is returned whole, and "/a/.x" gives
        // "/a/".
        return dot > path.lastIndexOf('/') ? path.substring(0, dot) : path;
    }

    /** The last name of a path or URL without its extension: "http://x/a/b.jpg" gives "b". */
    public static String getUrlFileName(String url) {
        // getFileName keeps only the last segment first, so dots in the host or folder names are
        // never taken as the extension.
        return getFileNameNoEx(getFileName(url));
    }

    /** The path up to and with its last '/', "" when it has none. */
    public static String getFileUrlNoName(String path) {
        return path.substring(0, path.lastIndexOf('/') + 1);
    }

    /** A camera path without its drive: "A:/DCIM/x.MP4" gives "/DCIM/x.MP4". */
    public static String getFilePathNoDriver(String path) {
        int colon = path.indexOf(':');
        // The colon counts as a drive only when it comes before the first '/'. "A:/x" gives "/x",
        // while "/a:b" and a path with no '/' are returned unchanged.
        return colon >= 0 && colon < path.indexOf('/') ? path.substring(colon + 1) : path;
    }

    public static boolean isFileExist(String path) {
        return path != null && new File(path).exists();
    }

    /** Makes the folder and its parents when missing. */
    public static void createIfNoExists(String dir) {
        new File(dir).mkdirs();
    }

    /**
     * Deletes what the folder holds, except the entries named in keepNames (may be null), then the
     * folder itself when that left it empty.
     */
    public static void DeleteFolder(String dir, String[] keepNames) {
        File folder = new File(dir);
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                // keepNames applies only to the top folder's direct children; subfolders are
                // emptied with nothing kept.
                if (keepNames == null || !Arrays.asList(keepNames).contains(child.getName())) {
                    if (child.isDirectory()) {
                        DeleteFolder(child.getPath(), null);
                    } else {
                        child.delete();
                    }
                }
            }
        }
        // The folder is removed only when nothing is left in it, so a kept entry keeps its folder.
        String[] left = folder.list();
        if (left != null && left.length == 0) {
            folder.delete();
        }
    }

    /** Copies src to dst, making dst's folder; true when it worked. */
    public static boolean copyFile(String src, String dst) {
        try {
            // getAbsoluteFile gives a bare file name a parent folder that can be created.
            File parent = new File(dst).getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            // REPLACE_EXISTING overwrites dst; a missing src throws, is logged and gives false.
            Files.copy(new File(src).toPath(), new File(dst).toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            VLog.e("FileUtils", "copy " + src + " to " + dst, e);
            return false;
        }
    }
}
