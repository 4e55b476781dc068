/*
 * Forwards MediaPlayer's prepared notification to TextureVideoView.onPrepared, which marks the
 * view prepared and may start a requested playback.
 */
package com.elmevia.baselib.ui;

import android.media.MediaPlayer;

final class PreparedListener implements MediaPlayer.OnPreparedListener {
    private final TextureVideoView videoView;

    PreparedListener(TextureVideoView videoView) {
        this.videoView = videoView;
    }

    public final void onPrepared(MediaPlayer player) {
        this.videoView.onPrepared();
    }
}
