package com.bririrex.app.sdk.bz.compress;

import android.content.Context;

import java.io.File;

/**
 * Stand-in for the SDK's video transcoder (a native encoder not in the tree): no video is
 * compressed here. compress() reports the start and then an error, so callers share the original.
 */
public class VideoCompressor {
    private static VideoCompressor instance;

    /** The compressed copy's path: beside the source, "_s" added to its base name. */
    public static String getTargetPath(String src, boolean unused) {
        File file = new File(src);
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String base = dot < 0 ? name : name.substring(0, dot);
        return new File(file.getParentFile(), base + "_s.mp4").getPath();
    }

    public static synchronized VideoCompressor getInstance(Context context) {
        if (instance == null) {
            instance = new VideoCompressor();
        }
        return instance;
    }

    public void compress(String src, String dst, CompressListener listener) {
        listener.onStart(src);
        listener.onError(dst);
    }
}
