package com.elmevia.camera;

/**
 * Progress of one capture, read by CameraCircleProgressBarView on every draw; getProgress is 0..100.
 */
public interface CaptureProgress {
    boolean isFinished();

    void update();

    void onFinished();

    float getProgress();
}
