/*
 * Reads facts from a camera file's name alone: whether its video is compressed before sharing,
 * when it was recorded, and its thumbnail folder.
 */
package com.bririrex.app.sdk.bz.ddsport.util;

import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.MapUtils;

/**
 * Names the phone gives a camera file's data.
 */
public class NameConverter {

    /**
     * Whether a video is made smaller before it is shared: camera videos (.mp4, .mov, .ts), but not
     * their "_T" preview clips nor copies already made smaller ("_s").
     */
    public static boolean needCompress(String fileName) {
        String name = fileName == null ? "" : fileName.toLowerCase(java.util.Locale.US);
        int dot = name.lastIndexOf('.');
        // Only the text after the last dot counts, so "a.mp4.tmp" has the extension ".tmp" and
        // gives false; a null name becomes "", which has no dot and also gives false.
        if (dot < 0 || !name.substring(dot).matches("\\.(mp4|mov|ts)")) {
            return false;
        }
        String base = name.substring(0, dot);
        // Example: "VID_1_T.MP4" lowers to the base "vid_1_t" and gives false; "VID_1.MP4" gives
        // true.
        return !base.endsWith("_t") && !base.endsWith("_s");
    }

    /**
     * When a camera file was recorded (ms, phone time), from the yyyyMMddHHmmss its name starts
     * with, separators between the digits allowed; 0 when the name has no such time.
     */
    public static long parseCreateTime(String name) {
        // Digits are gathered from the whole name, not only its start; a name with fewer than 14,
        // such as "CAM_12.mp4", gives 0.
        String digits = name == null ? "" : name.replaceAll("[^0-9]", "");
        return digits.length() < 14 ? 0 : MapUtils.parseCameraTimeStr(digits.substring(0, 14), true);
    }

    /** The folder for a file's thumbnails: its name without folder and extension. */
    public static String toFolderName(String fileName) {
        return FileUtils.getUrlFileName(fileName);
    }
}
