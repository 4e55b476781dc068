package com.elmevia.camera;

import android.os.SystemClock;
import android.view.View;

/**
 * Time-based CaptureProgress: goes from 0 to 100 over the set duration once started, and keeps the
 * attached view redrawn about every 16 ms while it runs.
 */
public class ProgressController implements CaptureProgress {
    private static final long FRAME_MS = 16L;

    private View view;
    private long duration;
    private long startTime;
    private boolean running;
    private boolean finished;
    private float progress;

    private final Runnable redraw = new Runnable() {
        @Override
        public void run() {
            if (running && view != null) {
                view.postInvalidate();
                view.postDelayed(this, FRAME_MS);
            }
        }
    };

    public void attach(View view) {
        this.view = view;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void reset() {
        progress = 0f;
        finished = false;
        startTime = SystemClock.uptimeMillis();
    }

    public void start() {
        startTime = SystemClock.uptimeMillis();
        finished = false;
        running = true;
        if (view != null) {
            view.removeCallbacks(redraw);
            view.postInvalidate();
            view.postDelayed(redraw, FRAME_MS);
        }
    }

    public void stop() {
        running = false;
        if (view != null) {
            view.removeCallbacks(redraw);
        }
    }

    public void release() {
        stop();
        view = null;
    }

    /**
     * Milliseconds left of the duration since start; negative once it has passed.
     */
    public long getRemainingTime() {
        return duration - (SystemClock.uptimeMillis() - startTime);
    }

    @Override
    public boolean isFinished() {
        return finished;
    }

    /**
     * Advances the progress from the time passed; does nothing while stopped.
     */
    @Override
    public void update() {
        if (!running) {
            return;
        }
        long elapsed = SystemClock.uptimeMillis() - startTime;
        progress = duration > 0 ? Math.min(100f, elapsed * 100f / duration) : 100f;
        finished = elapsed >= duration;
    }

    @Override
    public void onFinished() {
        stop();
    }

    @Override
    public float getProgress() {
        return progress;
    }
}
