package com.elmevia.fragment;

/**
 * States of the record button and the player in VideoRecorderFragment.
 */
public final class RecordState {
    public static final int NONE = 0;
    public static final int IDLE = 1;
    public static final int COUNTDOWN = 2;
    public static final int RECORDING = 3;
    public static final int MERGING = 4;

    private RecordState() {
    }
}
