/*
 * Receives CameraManager's results: open outcome, error codes (2 for open, 1 for preview) and the
 * started preview size.
 */
package com.elmevia.camera;

public interface CameraCallback {
    void onOpened(boolean hasCamera);

    void onError(int error);

    void onPreviewStarted(int width, int height);
}
