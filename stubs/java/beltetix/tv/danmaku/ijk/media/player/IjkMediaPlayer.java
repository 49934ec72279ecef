// Stand-in for the camera SDK's copy of ijkplayer's IjkMediaPlayer (package
// beltetix.tv.danmaku.ijk.media.player, a native FFmpeg player served by no registry). It is the
// app's tv.danmaku.ijk.media.player.IjkMediaPlayer stand-in (which decodes nothing and reports
// prepared with a fixed size) plus the members the SDK's players call: options, reset, position,
// looping and the decoder figures. Nothing is decoded, so no frame, fps or duration is known.
package beltetix.tv.danmaku.ijk.media.player;

import android.graphics.Bitmap;

import java.io.IOException;

public class IjkMediaPlayer extends tv.danmaku.ijk.media.player.IjkMediaPlayer implements IMediaPlayer {
    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_PLAYER = 4;
    /** ijkplayer's decoder ids, as getVideoDecoder reports them. */
    public static final int DECODER_AVCODEC = 1;
    public static final int DECODER_MEDIACODEC = 2;

    private String dataSource;
    private boolean mediaCodec;
    private boolean looping;
    private long position;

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

    public void setOption(int category, String name, String value) {
    }

    public void setAudioStreamType(int streamType) {
    }

    public void setVolume(float left, float right) {
    }

    @Override
    public void setDataSource(String path) throws IOException {
        super.setDataSource(path);
        dataSource = path;
        position = 0;
    }

    public String getDataSource() {
        return dataSource;
    }

    /** Back to the idle state: no data source and the options cleared. */
    public void reset() {
        stop();
        dataSource = null;
        mediaCodec = false;
        position = 0;
    }

    public long getDuration() {
        return 0;
    }

    public long getCurrentPosition() {
        return position;
    }

    public void seekTo(long ms) {
        position = ms;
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

    public float getVideoOutputFramesPerSecond() {
        return 0;
    }

    public float getVideoDecodeFramesPerSecond() {
        return 0;
    }

    /** Copies the current picture into bitmap; false, as there is none. */
    public boolean getCurrentFrame(Bitmap bitmap) {
        return false;
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
        super.setOnPreparedListener(l == null ? null : mp -> l.onPrepared(this));
    }

    public void setOnVideoSizeChangedListener(IMediaPlayer.OnVideoSizeChangedListener l) {
        super.setOnVideoSizeChangedListener(l == null ? null : (mp, w, h, n, d) -> l.onVideoSizeChanged(this, w, h, n, d));
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener l) {
        super.setOnCompletionListener(l == null ? null : mp -> l.onCompletion(this));
    }

    public void setOnBufferingUpdateListener(IMediaPlayer.OnBufferingUpdateListener l) {
        super.setOnBufferingUpdateListener(l == null ? null : (mp, p) -> l.onBufferingUpdate(this, p));
    }

    public void setOnSeekCompleteListener(IMediaPlayer.OnSeekCompleteListener l) {
        super.setOnSeekCompleteListener(l == null ? null : mp -> l.onSeekComplete(this));
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener l) {
        super.setOnErrorListener(l == null ? null : (mp, what, extra) -> l.onError(this, what, extra));
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener l) {
        super.setOnInfoListener(l == null ? null : (mp, what, extra) -> l.onInfo(this, what, extra));
    }
}
