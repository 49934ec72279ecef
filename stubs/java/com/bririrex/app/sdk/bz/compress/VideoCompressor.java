// Stand-in for the camera SDK's video compressor (a native encoder, not in the tree): it encodes
// nothing. compress() copies the source to the target on its own thread and reports it as a
// compression: onStart, progress, then onFinish, or onError when the copy fails or is cancelled.
// cut() (a part of a video, cut out for sharing) is the same copy: no frame is dropped.
package com.bririrex.app.sdk.bz.compress;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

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

    public void cut(String src, String dst, long startMs, long durationMs, CompressListener listener) {
        compress(src, dst, listener);
    }

    public void compress(final String src, final String dst, final CompressListener listener) {
        new Thread("VideoCompressor") {
            @Override
            public void run() {
                listener.onStart(src);
                File source = new File(src);
                File part = new File(dst + ".part");
                try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(part)) {
                    byte[] buf = new byte[64 * 1024];
                    long done = 0;
                    for (int n; (n = in.read(buf)) > 0; ) {
                        if (listener.isCanceled()) {
                            throw new java.io.IOException("cancelled");
                        }
                        out.write(buf, 0, n);
                        done += n;
                        listener.onProgressChanged(dst, (int) (done * 100 / Math.max(1, source.length())), null);
                    }
                } catch (Exception e) {
                    part.delete();
                    listener.onError(dst);
                    return;
                }
                if (part.renameTo(new File(dst))) {
                    listener.onFinish(dst);
                } else {
                    listener.onError(dst);
                }
            }
        }.start();
    }
}
