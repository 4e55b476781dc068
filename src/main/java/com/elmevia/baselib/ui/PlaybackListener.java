/*
 * Notified by TextureVideoView once its surface exists and the video is set and prepared.
 */
package com.elmevia.baselib.ui;

public interface PlaybackListener {
    void onVideoReady();
}
