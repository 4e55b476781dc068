package com.elmevia.camera;

/**
 * Events of a RecordCountdown; times are milliseconds left.
 */
public interface CountdownListener {
    void onStart(long millisInFuture);

    void onTick(long millisUntilFinished);

    void onFinish();

    void onCancel();
}
