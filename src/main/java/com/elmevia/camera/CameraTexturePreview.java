/*
 * Gives the camera preview its own TextureView type. Its three constructors pass straight through
 * to TextureView, so it can be built in code or inflated from a layout.
 */
package com.elmevia.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * The TextureView the camera preview is drawn into.
 */
public class CameraTexturePreview extends TextureView {
    public CameraTexturePreview(Context context) {
        super(context);
    }

    public CameraTexturePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraTexturePreview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
