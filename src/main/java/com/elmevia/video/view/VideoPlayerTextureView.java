package com.elmevia.video.view;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * The TextureView the player draws into. setDisplaySize shows the video at a given size, centred in
 * the view and rotated about its centre; the transform follows the view when its size changes.
 */
public class VideoPlayerTextureView extends TextureView {
    private int originalWidth;
    private int originalHeight;
    private int displayWidth;
    private int displayHeight;
    private int rotation;

    public VideoPlayerTextureView(Context context) {
        super(context);
    }

    public VideoPlayerTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoPlayerTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setVideoSize(int width, int height) {
        originalWidth = width;
        originalHeight = height;
    }

    public int getOriginalWidth() {
        return originalWidth;
    }

    public int getOriginalHeight() {
        return originalHeight;
    }

    /**
     * width x height is the size before rotation, e.g. (300, 600, 270) shows a 600x300 picture.
     */
    public void setDisplaySize(int width, int height, int rotationDegrees) {
        displayWidth = width;
        displayHeight = height;
        rotation = rotationDegrees;
        applyTransform();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyTransform();
    }

    /**
     * The texture is stretched over the whole view, so it is scaled from the view's size to the
     * display size and rotated, both about the centre. Waits for a laid-out view and a display size.
     */
    private void applyTransform() {
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        if (viewWidth == 0 || viewHeight == 0 || displayWidth == 0 || displayHeight == 0) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.setScale(displayWidth / (float) viewWidth, displayHeight / (float) viewHeight,
                viewWidth / 2f, viewHeight / 2f);
        matrix.postRotate(rotation, viewWidth / 2f, viewHeight / 2f);
        setTransform(matrix);
    }
}
