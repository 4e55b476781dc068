/*
 * Draws a round progress ring sized to fit the smaller side of the view. Setters store colours,
 * widths and the inner circle's size and ask for a redraw. onDraw lays out the fill, the
 * background ring and the arc from those values. Progress can be set at once or animated from its
 * current value, and a new animation cancels the running one.
 */
package com.elmevia.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring: a filled inner circle, a background ring and a progress arc (0..100) drawn clockwise from
 * the top. Colours take an alpha of 0-255 beside them.
 */
public class CommonCircleProgressBarView extends View {
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private float progress;
    /**
     * Percent of the radius filled by the inner circle; 100 fills up to the ring's centre line.
     */
    private int drawCircle = 100;
    /**
     * Kept so that the next animated change can cancel this one; otherwise both would keep setting
     * progress.
     */
    private ValueAnimator animator;

    public CommonCircleProgressBarView(Context context) {
        this(context, null);
    }

    public CommonCircleProgressBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommonCircleProgressBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        fillPaint.setStyle(Paint.Style.FILL);
        // A colour of 0 is fully transparent, so no fill shows until setFillColor is called.
        fillPaint.setColor(0);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Redraws only when the value changes, as the wrapping view sets it on every draw.
     */
    public void setProgress(float progress) {
        if (this.progress != progress) {
            this.progress = progress;
            invalidate();
        }
    }

    /**
     * Animates from the current progress to the given one; a duration of 0 sets it at once.
     */
    public void setProgressWithDuration(int progress, int duration) {
        if (animator != null) {
            animator.cancel();
        }
        if (duration <= 0) {
            setProgress(progress);
            return;
        }
        // The animation runs from the shown value: if the ring is at 40 and the call asks for 90,
        // it runs 40 to 90.
        animator = ValueAnimator.ofFloat(this.progress, progress);
        animator.setDuration(duration);
        animator.addUpdateListener(a -> setProgress((Float) a.getAnimatedValue()));
        animator.start();
    }

    public void setProgressColors(int color, int alpha) {
        setColor(progressPaint, color, alpha);
    }

    public void setBackgroundColors(int color, int alpha) {
        setColor(backgroundPaint, color, alpha);
    }

    public void setFillColor(int color, int alpha) {
        setColor(fillPaint, color, alpha);
    }

    public void setProgressBarWidth(float width) {
        progressPaint.setStrokeWidth(width);
        invalidate();
    }

    public void setBackgroundProgressBarWidth(float width) {
        backgroundPaint.setStrokeWidth(width);
        invalidate();
    }

    /**
     * Size of the filled inner circle in percent of the ring's radius.
     */
    public void setDrawCircle(int drawCircle) {
        this.drawCircle = drawCircle;
        invalidate();
    }

    private void setColor(Paint paint, int color, int alpha) {
        paint.setColor(color);
        // setAlpha runs after setColor, so it replaces any alpha in the colour: (0xFF00FF00, 128)
        // draws half-transparent green.
        paint.setAlpha(alpha);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = Math.max(progressPaint.getStrokeWidth(), backgroundPaint.getStrokeWidth());
        // The larger stroke is subtracted so that the stroke, centred on the circle, stays inside
        // the view: at 200x200 with stroke 10 the radius is 95, and the stroke reaches 100.
        float radius = (Math.min(getWidth(), getHeight()) - stroke) / 2f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // With drawCircle 60 and radius 95, the fill's radius is 57.
        canvas.drawCircle(cx, cy, radius * drawCircle / 100f, fillPaint);
        canvas.drawCircle(cx, cy, radius, backgroundPaint);
        arcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // Starts at -90°, the top, and sweeps clockwise: a progress of 25 gives a 90° arc ending
        // at the right.
        canvas.drawArc(arcBounds, -90f, 360f * progress / 100f, false, progressPaint);
    }
}
