package com.selvonia.app.utils;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * All the player callbacks in one interface; VideoPlayer hands its player's events to it.
 */
public interface VideoListener extends IMediaPlayer.OnPreparedListener, IMediaPlayer.OnBufferingUpdateListener,
        IMediaPlayer.OnCompletionListener, IMediaPlayer.OnInfoListener, IMediaPlayer.OnVideoSizeChangedListener,
        IMediaPlayer.OnSeekCompleteListener, IMediaPlayer.OnErrorListener {
}
