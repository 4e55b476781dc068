/*
 * Wraps a CommonCircleProgressBarView and an icon inflated from a layout, and drives the bar from
 * a CaptureProgress controller on every draw pass. Without a controller, or once the controller
 * reports finished, the bar shows full progress of 100. The public setters forward colours, widths
 * and progress to the inner bar. The icon and background setters style the icon rather than this
 * frame.
 */
package com.elmevia.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elmevia.oagiq.R;
import com.elmevia.view.CommonCircleProgressBarView;

public class CameraCircleProgressBarView extends FrameLayout {
    private static final String TAG = CameraCircleProgressBarView.class.getSimpleName();
    private CommonCircleProgressBarView progressBar;
    private ImageView icon;
    private FrameLayout container;
    private CaptureProgress controller;

    public CameraCircleProgressBarView(Context context) {
        this(context, null);
    }

    public CameraCircleProgressBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CameraCircleProgressBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Passing this as root attaches the layout to this view and returns this view, so
        // container is the view itself.
        container = (FrameLayout) inflater.inflate(R.layout.view_camera_circle_progress_bar, this);
        progressBar = container.findViewById(R.id.circle_progress_bar);
        // The bar starts full until a controller reports otherwise.
        progressBar.setProgress(100);
        icon = container.findViewById(R.id.circle_progress_bar_icon);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (controller == null || controller.isFinished()) {
            progressBar.setProgress(100);
        } else {
            // update() runs once per draw. The first frame that reports finished calls
            // onFinished() once, because later frames take the first branch and show 100.
            controller.update();
            if (controller.isFinished()) {
                controller.onFinished();
                progressBar.setProgress(controller.getProgress());
            } else {
                progressBar.setProgress(controller.getProgress());
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public void setController(CaptureProgress controller) {
        this.controller = controller;
    }

    public void setIcon(Bitmap icon) {
        if(this.icon != null) {
            this.icon.setImageBitmap(icon);
        }
    }
    /**
     * Overridden to style the icon instead of this frame; the null check skips the call while the
     * icon is still unset.
     */
    @Override
    public void setBackgroundResource(int resId) {
        if(this.icon != null) {
            this.icon.setBackgroundResource(resId);
        }
    }

    /**
     * This and the following setters pass their values through to the inner bar and are skipped
     * while it is null.
     */
    public final void setProgressWithDuration(int progress, int duration) {
        if (this.progressBar != null) {
            this.progressBar.setProgressWithDuration(progress, duration);
        }
    }

    public final void setProgressColors(int colors, int tappedColors) {
        if (this.progressBar != null) {
            this.progressBar.setProgressColors(colors, tappedColors);
        }
    }

    public final void setBackgroundColors(int colors, int tappedColors) {
        if (this.progressBar != null) {
            this.progressBar.setBackgroundColors(colors, tappedColors);
        }
    }

    public final void setFillColor(int color, int alpha) {
        if (this.progressBar != null) {
            this.progressBar.setFillColor(color, alpha);
        }
    }

    public void setProgressBarWidth(float barWidth) {
        if (this.progressBar != null) {
            this.progressBar.setProgressBarWidth(barWidth);
        }
    }

    public void setBackgroundProgressBarWidth(float barWidth) {
        if (this.progressBar != null) {
            this.progressBar.setBackgroundProgressBarWidth(barWidth);
        }
    }

    /**
     * Forces a redraw and a new layout pass after changing the bar.
     */
    public void setDrawCircle(int drawCircle) {
        this.progressBar.setDrawCircle(drawCircle);
        invalidate();
        requestLayout();
    }
}
