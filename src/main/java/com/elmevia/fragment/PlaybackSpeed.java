package com.elmevia.fragment;

/**
 * Playback speeds of the source video while recording; the rates are the fragment's ratios.
 */
public enum PlaybackSpeed {
    PLAYBACK_SPEED_EPIC,
    PLAYBACK_SPEED_SLOW,
    PLAYBACK_SPEED_NORMAL;

    public float getRate() {
        switch (this) {
            case PLAYBACK_SPEED_EPIC:
                return VideoRecorderFragment.ratioLow;
            case PLAYBACK_SPEED_SLOW:
                return VideoRecorderFragment.ratioHalf;
            default:
                return VideoRecorderFragment.ratioOne;
        }
    }
}
