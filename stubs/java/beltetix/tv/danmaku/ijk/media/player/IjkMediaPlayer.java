// Stand-in for the camera SDK's copy of ijkplayer's IjkMediaPlayer (package
// beltetix.tv.danmaku.ijk.media.player, a native FFmpeg player served by no registry). It plays
// H.264 Annex-B media without decoding a picture, through the player's callbacks on the main
// looper: a local file or an http:// file (read in 8 KB pieces, for http each reported as buffered
// percent) is prepared once its SPS and first picture are read, with the SPS's picture size and a
// duration of 40 ms a picture (estimated from the part read until the whole is); playing moves
// the position on in real time to the end (completion, or round again when looping). An rtsp://
// source is played live through the RtspDecoderHandle stand-in: prepared with the stream's size,
// "rendering start" at its first picture, an error when the stream cannot be had or breaks off.
// getCurrentFrame gives a blank picture once the size is known.
package beltetix.tv.danmaku.ijk.media.player;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.bririrex.app.sdk.utils.decoder.AbsH264Decoder;
import com.bririrex.app.sdk.utils.decoder.CacheBitmap;
import com.bririrex.app.sdk.utils.decoder.IDecoderListener;
import com.bririrex.app.sdk.utils.decoder.RtspDecoderHandle;
import com.bririrex.app.sdk.utils.decoder.VMediaVideoFormater;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class IjkMediaPlayer extends tv.danmaku.ijk.media.player.IjkMediaPlayer implements IMediaPlayer {
    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_PLAYER = 4;
    /** ijkplayer's decoder ids, as getVideoDecoder reports them. */
    public static final int DECODER_AVCODEC = 1;
    public static final int DECODER_MEDIACODEC = 2;
    /** ijkplayer's error for a source it cannot open or read. */
    public static final int MEDIA_ERROR_IO = -1004;
    private static final int FRAME_MS = 40;

    private final Handler main = new Handler(Looper.getMainLooper());
    private String dataSource;
    private boolean mediaCodec;
    private boolean looping;
    private volatile boolean prepared, playing, released;
    /** Bumped by stop and reset, so that a reading of an earlier source reports nothing. */
    private volatile int session;
    private long position, duration;
    private int width, height;
    private float volume = 1;
    private RtspDecoderHandle rtsp;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!playing) {
                return;
            }
            position += FRAME_MS;
            if (duration > 0 && position >= duration) {
                if (!looping) {
                    position = duration;
                    playing = false;
                    if (onCompletion != null) {
                        onCompletion.onCompletion(IjkMediaPlayer.this);
                    }
                    return;
                }
                position = 0;
            }
            main.postDelayed(this, FRAME_MS);
        }
    };
    private IMediaPlayer.OnPreparedListener onPrepared;
    private IMediaPlayer.OnVideoSizeChangedListener onVideoSizeChanged;
    private IMediaPlayer.OnCompletionListener onCompletion;
    private IMediaPlayer.OnBufferingUpdateListener onBufferingUpdate;
    private IMediaPlayer.OnSeekCompleteListener onSeekComplete;
    private IMediaPlayer.OnErrorListener onError;
    private IMediaPlayer.OnInfoListener onInfo;

    /**
     * Empty here; ijkplayer's is a native call that starts profiling of its native library.
     */
    public static void native_profileBegin(String libName) {
    }

    public static void native_profileEnd() {
    }

    /** Only the player option "mediacodec" has an effect here: which decoder is reported. */
    public void setOption(int category, String name, long value) {
        if (category == OPT_CATEGORY_PLAYER && "mediacodec".equals(name)) {
            mediaCodec = value != 0;
        }
    }

    /**
     * String options are all ignored here, while ijkplayer hands each one to its native player.
     */
    public void setOption(int category, String name, String value) {
    }

    public void setAudioStreamType(int streamType) {
    }

    /**
     * Only the left level is kept and nothing here uses it, so playback volume never changes;
     * ijkplayer applies both channels natively.
     */
    public void setVolume(float left, float right) {
        volume = left;
    }

    /** A source may be set once, until reset; a local path must name an existing file. */
    @Override
    public void setDataSource(String path) throws IOException {
        if (dataSource != null || released) {
            throw new IllegalStateException("data source already set");
        }
        super.setDataSource(path);
        dataSource = path;
        position = 0;
    }

    public String getDataSource() {
        return dataSource;
    }

    @Override
    public void prepareAsync() {
        if (dataSource == null || released) {
            throw new IllegalStateException("no data source");
        }
        final String source = dataSource;
        final int mine = ++session;
        new Thread("ijk_prepare") {
            @Override
            public void run() {
                try {
                    if (source.startsWith("rtsp://")) {
                        playRtsp(source, mine);
                    } else {
                        read(source, mine);
                    }
                } catch (Exception e) {
                    post(mine, new Runnable() {
                        @Override
                        public void run() {
                            if (onError != null) {
                                onError.onError(IjkMediaPlayer.this, 1, MEDIA_ERROR_IO);
                            }
                        }
                    });
                }
            }
        }.start();
    }

    /** Runs r on the main looper unless the player has since been stopped or reset. */
    private void post(final int mine, final Runnable r) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (mine == session && !released) {
                    r.run();
                }
            }
        });
    }

    private void onReady(final int w, final int h) {
        prepared = true;
        width = w;
        height = h;
        if (onPrepared != null) {
            onPrepared.onPrepared(this);
        }
        if (onVideoSizeChanged != null) {
            onVideoSizeChanged.onVideoSizeChanged(this, w, h, 1, 1);
        }
    }

    /** Reads a file or http media in pieces: prepared once its size and first picture are read. */
    private void read(String source, final int mine) throws IOException {
        InputStream in;
        long total;
        final boolean network = source.startsWith("http");
        if (network) {
            HttpURLConnection c = (HttpURLConnection) new URL(source).openConnection();
            if (c.getResponseCode() != 200) {
                throw new IOException("HTTP " + c.getResponseCode() + " " + source);
            }
            in = c.getInputStream();
            total = c.getContentLengthLong();
        } else {
            String file = source.startsWith("file://") ? source.substring(7) : source;
            in = new FileInputStream(file);
            total = new java.io.File(file).length();
        }
        try {
            int[] size = null;
            long read = 0;
            int pictures = 0;
            boolean announced = false;
            byte[] piece = new byte[8192];
            byte[] last = new byte[3];
            for (int n; (n = in.readNBytes(piece, 0, piece.length)) > 0; ) {
                for (int i = 0; i < n; i++) {
                    if (last[0] == 0 && last[1] == 0 && last[2] == 1) {
                        int type = piece[i] & 0x1f;
                        if (type == 7 && size == null && i + 16 <= n) {
                            size = AbsH264Decoder.parseSps(java.util.Arrays.copyOfRange(piece, i + 1, Math.min(n, i + 64)), 0);
                        } else if (type == 1 || type == 5) {
                            pictures++;
                        }
                    }
                    last[0] = last[1];
                    last[1] = last[2];
                    last[2] = piece[i];
                }
                read += n;
                // Duration is extrapolated from the pictures found so far, where ijkplayer reads
                // the media's own duration. For example, 25 pictures in the first 16384 of 65536
                // bytes give 25 × 40 × 65536 / 16384 = 4000 ms.
                final long known = (long) pictures * FRAME_MS * Math.max(total, read) / read;
                final int percent = (int) (read * 100 / Math.max(total, read));
                final int[] ready = announced || size == null || pictures == 0 ? null : size;
                post(mine, new Runnable() {
                    @Override
                    public void run() {
                        duration = known;
                        if (ready != null && !prepared) {
                            onReady(ready[0], ready[1]);
                        }
                        if (onBufferingUpdate != null && prepared && network) {
                            onBufferingUpdate.onBufferingUpdate(IjkMediaPlayer.this, percent);
                        }
                    }
                });
                announced |= ready != null;
            }
            if (size == null || pictures == 0) {
                throw new IOException("no H.264 pictures in " + source);
            }
        } finally {
            in.close();
        }
    }

    /** Plays a live RTSP stream until stopped; throws when it cannot be had or breaks off. */
    private void playRtsp(String source, final int mine) throws Exception {
        RtspDecoderHandle decoder = new RtspDecoderHandle();
        decoder.setRtspUrl(source);
        decoder.setDecoderListener(new IDecoderListener() {
            @Override
            public void onDecodeFristFrame(CacheBitmap cacheBitmap) {
                post(mine, new Runnable() {
                    @Override
                    public void run() {
                        if (onInfo != null) {
                            onInfo.onInfo(IjkMediaPlayer.this, MEDIA_INFO_VIDEO_RENDERING_START, 0);
                        }
                    }
                });
            }

            @Override
            public void formatChanged(final VMediaVideoFormater format) {
                post(mine, new Runnable() {
                    @Override
                    public void run() {
                        onReady(format.width, format.height);
                    }
                });
            }

            @Override
            public void decodeEnd(int reason) {
            }
        });
        decoder.init();
        synchronized (this) {
            if (mine != session || released) {
                return;
            }
            rtsp = decoder;
        }
        decoder.decode();
    }

    /** Ignored until the player is prepared. */
    @Override
    public void start() {
        if (prepared && !released && !playing) {
            playing = true;
            main.postDelayed(tick, FRAME_MS);
        }
    }

    @Override
    public void pause() {
        playing = false;
        main.removeCallbacks(tick);
    }

    @Override
    public void stop() {
        pause();
        prepared = false;
        RtspDecoderHandle live;
        synchronized (this) {
            session++;
            live = rtsp;
            rtsp = null;
        }
        if (live != null) {
            live.decodeEnd(0);
        }
    }

    @Override
    public void release() {
        stop();
        released = true;
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    /** Back to the idle state: no data source and the options cleared. */
    public void reset() {
        stop();
        dataSource = null;
        mediaCodec = false;
        position = 0;
        duration = 0;
        width = height = 0;
    }

    public long getDuration() {
        return duration;
    }

    public long getCurrentPosition() {
        return position;
    }

    /**
     * Only the reported position moves, capped at the known duration, and completion comes on the
     * next looper turn; ijkplayer seeks in the media itself.
     */
    public void seekTo(long ms) {
        position = duration > 0 ? Math.min(ms, duration) : ms;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (onSeekComplete != null && !released) {
                    onSeekComplete.onSeekComplete(IjkMediaPlayer.this);
                }
            }
        });
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public boolean isLooping() {
        return looping;
    }

    public int getVideoDecoder() {
        return mediaCodec ? DECODER_MEDIACODEC : DECODER_AVCODEC;
    }

    /**
     * Fixed at 25 (1000 / 40) while playing and 0 otherwise, where ijkplayer reports measured
     * rates; the decode rate below works the same way.
     */
    public float getVideoOutputFramesPerSecond() {
        return playing ? 1000f / FRAME_MS : 0;
    }

    public float getVideoDecodeFramesPerSecond() {
        return playing ? 1000f / FRAME_MS : 0;
    }

    /** Copies the current picture into bitmap (a blank one); false before the size is known. */
    public boolean getCurrentFrame(Bitmap bitmap) {
        if (!prepared || width == 0) {
            return false;
        }
        bitmap.eraseColor(Color.DKGRAY);
        return true;
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
        onPrepared = l;
    }

    public void setOnVideoSizeChangedListener(IMediaPlayer.OnVideoSizeChangedListener l) {
        onVideoSizeChanged = l;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener l) {
        onCompletion = l;
    }

    public void setOnBufferingUpdateListener(IMediaPlayer.OnBufferingUpdateListener l) {
        onBufferingUpdate = l;
    }

    public void setOnSeekCompleteListener(IMediaPlayer.OnSeekCompleteListener l) {
        onSeekComplete = l;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener l) {
        onError = l;
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener l) {
        onInfo = l;
    }
}
