package com.elmevia.camera;

import android.content.Context;
import android.os.CountDownTimer;

/**
 * The 3-second countdown before recording, ticking every second. The context is not used, so it
 * may be null (the fragment builds this in a field initializer). The timer is made in start, on the
 * calling thread's looper.
 */
public class RecordCountdown {
    private static final long DURATION_MS = 3000L;
    private static final long INTERVAL_MS = 1000L;

    private final CountdownListener listener;
    private CountDownTimer timer;
    private boolean running;

    public RecordCountdown(Context context, CountdownListener listener) {
        this.listener = listener;
    }

    public void start() {
        running = true;
        listener.onStart(DURATION_MS);
        timer = new CountDownTimer(DURATION_MS, INTERVAL_MS) {
            @Override
            public void onTick(long millisUntilFinished) {
                listener.onTick(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                running = false;
                listener.onFinish();
            }
        };
        timer.start();
    }

    public void cancel() {
        if (timer != null) {
            timer.cancel();
        }
        running = false;
        listener.onCancel();
    }

    public boolean isRunning() {
        return running;
    }
}
