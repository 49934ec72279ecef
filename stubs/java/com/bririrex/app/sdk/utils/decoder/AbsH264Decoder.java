// Stand-in for the camera SDK's native H.264 decoder (software or MediaCodec), which no registry
// serves. It decodes no picture: it reads the stream's SPS for the picture size (formatChanged),
// counts the pictures it is given (frameCount) and gives one blank picture of that size per
// picture to draw (a hardware decoder draws on its surface: none), with the first one reported
// through onDecodeFristFrame.
package com.bririrex.app.sdk.utils.decoder;

import android.graphics.Bitmap;
import android.view.Surface;

import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The live view's H.264 decoder: frames go in, decoded pictures (CacheBitmap) come out for the
 * player to draw, or straight onto the surface for a hardware decoder.
 */
public abstract class AbsH264Decoder {
    /** Pictures kept for drawing at most; older ones are dropped. */
    private static final int MAX_PICTURES = 5;

    public boolean isInited;
    /** Decoded pictures waiting to be drawn; the drawing thread takes one off per drawn picture. */
    public int validCacheBitmapNum;
    /** Drawing passes in a row that ran late; with isNeedDropImage the decoder drops pictures. */
    public int refrshBitmapSlowNum;
    public boolean isNeedDropImage;
    /** The pictures decoded since init. */
    public volatile int frameCount;
    protected IDecoderListener listener;
    protected Surface surface;
    private final LinkedBlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
    private final LinkedList<CacheBitmap> pictures = new LinkedList<>();
    private Bitmap bitmap;
    private int width, height;

    public abstract boolean isHwDecode();

    public void init() {
        isInited = true;
        frameCount = 0;
    }

    public void setDecoderListener(IDecoderListener listener) {
        this.listener = listener;
    }

    /** The surface a hardware decoder renders to. */
    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    /** Queues a frame (one NAL unit with its start code) for the decoding thread. */
    public void putFrame(byte[] frame) {
        frames.offer(frame);
    }

    /** Decodes the next queued frame, waiting for one up to timeoutMs. */
    public void decodeNext(long timeoutMs) throws InterruptedException {
        byte[] frame = frames.poll(timeoutMs, TimeUnit.MILLISECONDS);
        if (frame != null) {
            decodeFrame(frame);
        }
    }

    /** Decodes one frame: an SPS gives the picture size, a slice a picture. */
    protected void decodeFrame(byte[] frame) {
        int at = frame[2] == 1 ? 3 : 4;
        if (frame.length <= at) {
            return;
        }
        int type = frame[at] & 0x1f;
        if (type == 7) {
            int[] size = parseSps(frame, at + 1);
            if (size != null && (size[0] != width || size[1] != height)) {
                width = size[0];
                height = size[1];
                bitmap = isHwDecode() ? null : Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                VMediaVideoFormater format = new VMediaVideoFormater();
                format.width = width;
                format.height = height;
                if (listener != null) {
                    listener.formatChanged(format);
                }
            }
        } else if ((type == 1 || type == 5) && width > 0) {
            CacheBitmap picture = new CacheBitmap();
            picture.bitmap = bitmap;
            picture.isFree = false;
            picture.dts = System.currentTimeMillis();
            if (bitmap != null) {
                synchronized (pictures) {
                    pictures.add(picture);
                    validCacheBitmapNum++;
                    while (pictures.size() > (isNeedDropImage ? 1 : MAX_PICTURES)) {
                        pictures.removeFirst();
                        validCacheBitmapNum--;
                    }
                    isNeedDropImage = false;
                }
            }
            if (++frameCount == 1 && listener != null) {
                listener.onDecodeFristFrame(picture);
            }
        }
    }

    /** The next decoded picture to draw, or null. */
    public CacheBitmap getShowCacheBitmap() {
        synchronized (pictures) {
            return pictures.poll();
        }
    }

    /** Ends decoding; reason 0 is a normal end, any other is reported to the listener as a failure. */
    public void decodeEnd(int reason) {
        isInited = false;
        frames.clear();
        synchronized (pictures) {
            pictures.clear();
            validCacheBitmapNum = 0;
        }
        width = height = 0;
        if (listener != null) {
            listener.decodeEnd(reason);
        }
    }

    /** The picture size {width, height} of an SPS whose payload starts at off; null when unread. */
    public static int[] parseSps(byte[] nal, int off) {
        // The payload without its emulation prevention bytes (00 00 03).
        byte[] rbsp = new byte[nal.length - off];
        int n = 0;
        for (int i = off; i < nal.length; i++) {
            if (!(nal[i] == 3 && n >= 2 && rbsp[n - 1] == 0 && rbsp[n - 2] == 0)) {
                rbsp[n++] = nal[i];
            }
        }
        int[] bit = {0};
        try {
            int profile = bits(rbsp, bit, 8);
            bits(rbsp, bit, 16);
            ue(rbsp, bit);
            if (profile == 100 || profile == 110 || profile == 122 || profile == 244 || profile == 44
                    || profile == 83 || profile == 86 || profile == 118 || profile == 128) {
                if (ue(rbsp, bit) == 3) {
                    bits(rbsp, bit, 1);
                }
                ue(rbsp, bit);
                ue(rbsp, bit);
                bits(rbsp, bit, 1);
                if (bits(rbsp, bit, 1) == 1) {
                    return null;
                }
            }
            ue(rbsp, bit);
            int pocType = ue(rbsp, bit);
            if (pocType == 0) {
                ue(rbsp, bit);
            } else if (pocType == 1) {
                bits(rbsp, bit, 1);
                ue(rbsp, bit);
                ue(rbsp, bit);
                for (int i = ue(rbsp, bit); i > 0; i--) {
                    ue(rbsp, bit);
                }
            }
            ue(rbsp, bit);
            bits(rbsp, bit, 1);
            int widthMbs = ue(rbsp, bit) + 1;
            int heightUnits = ue(rbsp, bit) + 1;
            int frameMbsOnly = bits(rbsp, bit, 1);
            if (frameMbsOnly == 0) {
                bits(rbsp, bit, 1);
            }
            bits(rbsp, bit, 1);
            int[] crop = new int[4];
            if (bits(rbsp, bit, 1) == 1) {
                for (int i = 0; i < 4; i++) {
                    crop[i] = ue(rbsp, bit);
                }
            }
            return new int[] {widthMbs * 16 - 2 * (crop[0] + crop[1]),
                    (2 - frameMbsOnly) * heightUnits * 16 - 2 * (2 - frameMbsOnly) * (crop[2] + crop[3])};
        } catch (ArrayIndexOutOfBoundsException e) {
            return null;
        }
    }

    private static int bits(byte[] data, int[] bit, int count) {
        int value = 0;
        for (int i = 0; i < count; i++, bit[0]++) {
            value = value << 1 | (data[bit[0] >> 3] >> (7 - (bit[0] & 7))) & 1;
        }
        return value;
    }

    /** An unsigned Exp-Golomb number. */
    private static int ue(byte[] data, int[] bit) {
        int zeros = 0;
        while (bits(data, bit, 1) == 0) {
            zeros++;
        }
        return (1 << zeros) - 1 + bits(data, bit, zeros);
    }
}
