/*
 * Int constants naming each playback state TextureVideoView can be in.
 */
package com.elmevia.baselib.ui;

/**
 * TextureVideoView's playback states.
 */
final class PlaybackState {
    static final int IDLE = 0;
    static final int PLAYING = 1;
    static final int PAUSED = 2;
    static final int COMPLETED = 3;
    static final int STOPPED = 4;
}
