/*
 * Drives one android.hardware.Camera as a process-wide singleton through open, preview, stop and
 * release. open() picks the first front-facing camera, or camera 0, and caches its supported
 * preview sizes, video sizes, fps ranges and a Parameters object that startPreview later edits and
 * applies. startPreview chooses a size, display orientation, focus mode and fps range, then
 * streams NV21 frames to the given SurfaceTexture and preview callback. Each lifecycle call runs
 * under lock, proceeds only when enabled is set and CameraState.canChangeTo allows the target
 * state, and stores 0, 1, 2 or 3 on success for open, preview, stop and release respectively.
 * Results and error codes go to the CameraCallback.
 */
package com.elmevia.camera;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.view.Surface;
import android.view.WindowManager;

import com.elmevia.baselib.common.AppContext;
import com.elmevia.baselib.util.Logger;
import com.elmevia.baselib.util.VersionUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CameraManager {
    /**
     * volatile, so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile CameraManager instance = null;

    private Camera camera;
    private Camera.Parameters parameters;
    /**
     * Fallback preview size for a startPreview call whose width or height is not positive.
     */
    private Camera.Size preferredSize;
    private SurfaceTexture surfaceTexture = null;
    private Camera.PreviewCallback previewCallback;
    private CameraCallback callback = null;
    private boolean enabled = false;
    private boolean frontFacing;
    private int cameraId;
    private List<Camera.Size> previewSizes;
    private List<int[]> fpsRanges;
    private List<Camera.Size> videoSizes;
    private int displayRotation;
    private boolean multiCamera;
    private int maxZoom;
    private boolean zoomSupported;
    /**
     * Empty when the camera offers none of the three preferred focus modes.
     */
    private String focusMode;
    /**
     * 0 means not yet computed; getSizeTier fills in 1 or 2.
     */
    private int sizeTier = 0;
    private int sensorOrientation;

    /**
     * Guards open, startPreview, stopPreview and release, so state checks and camera calls from
     * different threads do not interleave.
     */
    private Object lock = new Object();

    private CameraState stateMachine;

    private CameraManager() {
        this.stateMachine = new CameraState(this, (byte) 0);
    }

    public static CameraManager getInstance() {
        if (instance == null) {
            synchronized (CameraManager.class) {
                if (instance == null) {
                    instance = new CameraManager();
                }
            }
        }
        return instance;
    }

    public final void setCameraCallback(CameraCallback callback) {
        this.callback = callback;
    }

    /**
     * Takes effect only while state is 3, the value release() stores; every lifecycle call is
     * skipped while enabled is false.
     */
    public final void setEnabled(boolean enabled) {
        if (this.stateMachine.state == 3) {
            this.enabled = enabled;
        }
    }

    /**
     * Tier 1 (1280x720) applies on LOLLIPOP and later and tier 2 (640x480) before that; the value
     * is computed once and cached.
     */
    private int getSizeTier() {
        if (this.sizeTier == 0) {
            if (VersionUtil.isAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                this.sizeTier = 1;
            } else {
                this.sizeTier = 2;
            }
        }
        return sizeTier;
    }

    public final void open(boolean riskyOpen) {
        synchronized (lock) {
            if (this.enabled && CameraState.canChangeTo(this.stateMachine, 0)) {
                try {
                    // hasCamera is only reported to onOpened; the camera is opened below whether
                    // or not the feature is present.
                    boolean hasCamera = AppContext.getApplication().getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
                    this.cameraId = -1;
                    if (Camera.getNumberOfCameras() > 1) {
                        this.multiCamera = true;
                    }
                    Camera.CameraInfo info = new Camera.CameraInfo();
                    // The first front-facing camera wins; its sensor orientation is kept for the
                    // display rotation in startPreview.
                    for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                        Camera.getCameraInfo(i, info);
                        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                            this.cameraId = i;
                            this.sensorOrientation = info.orientation;
                            this.frontFacing = true;
                            break;
                        }
                    }
                    // With no front camera, camera 0 is used and treated as back-facing.
                    if (this.cameraId == -1) {
                        this.cameraId = 0;
                        Camera.getCameraInfo(0, info);
                        this.sensorOrientation = info.orientation;
                        this.frontFacing = false;
                    }
                    this.camera = Camera.open(this.cameraId);
                    this.previewSizes = camera.getParameters().getSupportedPreviewSizes();
                    this.videoSizes = camera.getParameters().getSupportedVideoSizes();
                    // Null video sizes are replaced by a copy of the preview sizes, so
                    // chooseVideoSize has a list to search.
                    if (this.videoSizes == null) {
                        this.videoSizes = new ArrayList<>(previewSizes);
                    }
                    this.fpsRanges = camera.getParameters().getSupportedPreviewFpsRange();
                    // This single Parameters object is kept and edited by startPreview, so
                    // settings made there carry over to later previews.
                    this.parameters = camera.getParameters();
                    this.stateMachine.state = 0;
                    // Callbacks run while lock is held.
                    if (this.callback != null) {
                        this.callback.onOpened(hasCamera);
                    }
                } catch (Exception e) {
                    // A camera that opened before the failure is given back, so a later open can
                    // take it.
                    if (this.camera != null) {
                        this.camera.release();
                        this.camera = null;
                    }
                    if (this.callback != null) {
                        this.callback.onError(2);
                    }
                }
            }
        }
    }

    public final Camera getCamera() {
        return camera;
    }

    public final int getSensorOrientation() {
        return sensorOrientation;
    }

    /**
     * A null surface returns before any state changes. The surface and callback are stored before
     * lock is taken, so a concurrent stopPreview can clear them; the texture is checked again
     * below.
     */
    public final void startPreview(SurfaceTexture surface, int width, int height, Camera.PreviewCallback previewCallback) {
        if (surface == null) {
            Logger.log("surface is null!");
            return;
        }
        this.surfaceTexture = surface;
        this.previewCallback = previewCallback;
        int previewWidth;
        int previewHeight;
        synchronized (lock) {
            if (this.enabled && CameraState.canChangeTo(this.stateMachine, 1)) {
                try {
                    // Positive dimensions choose the closest supported aspect ratio through
                    // chooseSize and fall back to the tier size; otherwise preferredSize is used,
                    // then the tier size.
                    if (width > 0 && height > 0) {
                        Camera.Size size = chooseSize(width, height, previewSizes);
                        if (size != null) {
                            previewWidth = size.width;
                            previewHeight = size.height;
                        } else {
                            previewWidth = tierWidth(getSizeTier());
                            previewHeight = tierHeight(getSizeTier());
                        }
                    } else if (preferredSize != null) {
                        previewWidth = preferredSize.width;
                        previewHeight = preferredSize.height;
                    } else {
                        previewWidth = tierWidth(getSizeTier());
                        previewHeight = tierHeight(getSizeTier());
                    }
                    // Converts the display's Surface.ROTATION constant to degrees for the
                    // orientation formula.
                    WindowManager wm = (WindowManager) AppContext.getApplication().getSystemService(Context.WINDOW_SERVICE);
                    int rotation = wm.getDefaultDisplay().getRotation();
                    switch (rotation) {
                        case Surface.ROTATION_0:
                            displayRotation = 0;
                            break;
                        case Surface.ROTATION_90:
                            displayRotation = 90;
                            break;
                        case Surface.ROTATION_180:
                            displayRotation = 180;
                            break;
                        case Surface.ROTATION_270:
                            displayRotation = 270;
                            break;
                        default:
                            displayRotation = 0;
                    }
                    // Front cameras mirror the preview, so their angle is reversed. A front sensor
                    // at 270 with the display at 0 gives (270+0)%360 = 270, then (360-270)%360 =
                    // 90; a back sensor at 90 with the display at 90 gives (90-90+360)%360 = 0.
                    int result;
                    if (this.frontFacing) {
                        result = (sensorOrientation + displayRotation) % 360;
                        result = (360 - result) % 360;
                    } else {
                        result = (sensorOrientation - displayRotation + 360) % 360;
                    }
                    camera.setDisplayOrientation(result);
                    // Prefers continuous video, then continuous picture, then auto; with no match
                    // the camera keeps its current focus mode.
                    List<String> focusModes = this.parameters.getSupportedFocusModes();
                    focusMode = "";
                    if (focusModes != null) {
                        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                            this.parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                            focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
                        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                            this.parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                            focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
                        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                            this.parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                            focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
                        }
                    }
                    // Pick the fps range whose maximum is closest to 30 fps, preferring the lower minimum on ties
                    List<int[]> previewFpsRanges = this.parameters.getSupportedPreviewFpsRange();
                    // Example: with [15000,30000] and [30000,30000] both maxima are 0 away from
                    // 30000, and the second has the higher minimum, so [15000,30000] stays. Index
                    // 0 is compared with itself and kept. An empty list throws here, and the outer
                    // catch only logs it.
                    int[] range = previewFpsRanges.get(0);
                    for (int i = 0; i < previewFpsRanges.size(); i++) {
                        int[] candidate = previewFpsRanges.get(i);
                        int currentDistance = Math.abs(candidate[1] - 30000);
                        int maxDistance = Math.abs(range[1] - 30000);
                        if (currentDistance < maxDistance || (currentDistance == maxDistance && range[0] >= candidate[0])) {
                            range = candidate;
                        }
                    }
                    if (range != null && range.length > 1) {
                        this.parameters.setPreviewFpsRange(range[0], range[1]);
                    }
                    // NV21 is the layout of the frames delivered to the preview callback.
                    this.parameters.setPreviewSize(previewWidth, previewHeight);
                    this.parameters.setPreviewFormat(ImageFormat.NV21);
                    updateZoom();
                    if (this.parameters.isAutoExposureLockSupported()) {
                        this.parameters.setAutoExposureLock(false);
                    }
                    // Parameters are applied before the texture is attached and the preview
                    // starts.
                    this.camera.setParameters(this.parameters);

                    boolean isError = false;

                    try {
                        if (this.surfaceTexture != null) {
                            this.camera.setPreviewTexture(this.surfaceTexture);
                            if (this.previewCallback != null) {
                                this.camera.setPreviewCallback(this.previewCallback);
                            }
                            // The texture's buffers are sized to the chosen preview dimensions.
                            this.surfaceTexture.setDefaultBufferSize(previewWidth, previewHeight);
                        }
                        this.camera.startPreview();
                    } catch (IOException e) {
                        e.printStackTrace();
                        isError = true;
                    }

                    // A failed texture hookup reports error 1 and leaves the state unchanged.
                    if (isError) {
                        if (callback != null) {
                            callback.onError(1);
                        }
                        return;
                    }

                    this.stateMachine.state = 1;

                    if (this.callback != null) {
                        // Reports the chosen camera size, which display rotation does not change.
                        this.callback.onPreviewStarted(previewWidth, previewHeight);
                    }

                } catch (Exception e) {
                    // Any other failure is only logged: no callback fires and the state stays as
                    // it was.
                    Logger.log("error handleStartPreview:" + e.getMessage());
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * The preview callback is detached before stopping, so no frames are delivered after the stop;
     * a failure is swallowed and the old state is kept.
     */
    public final void stopPreview() {
        this.surfaceTexture = null;
        this.previewCallback = null;
        synchronized (lock) {
            if (this.enabled && CameraState.canChangeTo(this.stateMachine, 2)) {
                try {
                    this.camera.setPreviewCallback(null);
                    this.camera.stopPreview();
                    this.stateMachine.state = 2;
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * State becomes 3 even if camera.release() throws, which also lets setEnabled take effect
     * again.
     */
    public final void release() {
        synchronized (this.lock) {
            if (this.enabled && CameraState.canChangeTo(this.stateMachine, 3)) {
                try {
                    if (camera != null) {
                        camera.release();
                        camera = null;
                    }
                } catch (Exception e) {
                }
                this.stateMachine.state = 3;
            }
        }
    }

    /**
     * zoomSupported ends true only when the parameters report zoom support and a maximum above 0;
     * maxZoom keeps its old value if getMaxZoom throws.
     */
    private void updateZoom() {
        this.zoomSupported = false;
        if (camera == null) {
            return;
        }
        try {
            if (camera == null) {
                maxZoom = 1;
            }
            try {
                maxZoom = parameters.getMaxZoom();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (parameters.isZoomSupported() && parameters.getMaxZoom() > 0) {
                zoomSupported = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On low-RAM devices or on KITKAT and below, a chosen size 1000 or more wide is swapped for
     * the first size under 1000 wide in the list the parameters return; if there is none, the
     * chosen size stays. A null context counts as not low-RAM.
     */
    public final Camera.Size chooseVideoSize(Context context, int width, int height) {
        Camera.Size size = chooseSize(width, height, videoSizes);
        boolean isLowMemDevice = false;
        if (context != null) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                isLowMemDevice = activityManager.isLowRamDevice();
            }
        }
        if ((isLowMemDevice || Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) && size.width >= 1000) {
            List<Camera.Size> sizes = parameters.getSupportedVideoSizes();
            if (sizes == null) {
                sizes = parameters.getSupportedPreviewSizes();
            }
            if (sizes != null) {
                for (Camera.Size s : sizes) {
                    if (s.width < 1000) {
                        size = s;
                        break;
                    }
                }
            }
        }
        return size;
    }

    /**
     * Sorts sizes in place by width, then height, so the cached lists stay sorted. A strictly
     * closer aspect ratio always wins; an equal ratio wins only when the width fits pW or the
     * height fits pH, so ties climb to the largest size that still fits. For a 1280x720 request on
     * the back camera with 640x360, 1280x720 and 1920x1080, all three match 16:9: 1280x720
     * replaces 640x360, and 1920x1080 fits neither bound, so 1280x720 is returned. Null sizes give
     * null.
     */
    private Camera.Size chooseSize(int width, int height, List<Camera.Size> sizes) {
        Camera.Size result = null;
        if (sizes != null) {
            Collections.sort(sizes, (size1, size2) -> {
                if (size1.width > size2.width) {
                    return 1;
                }
                if (size1.width < size2.width) {
                    return -1;
                }
                if (size1.height > size2.height) {
                    return 1;
                }
                if (size1.height < size2.height) {
                    return -1;
                }
                return 0;
            });
            int pW = width;
            int pH = height;
            // Front cameras cap the fit bounds at the tier size, 1280x720 on tier 1, while the
            // ratio still comes from the full request.
            if (frontFacing) {
                pW = Math.min(width, tierWidth(getSizeTier()));
                pH = Math.min(height, tierHeight(getSizeTier()));
            }
            float requestRatio = width / (float) height;
            float minRatio = Float.MAX_VALUE;
            for (Camera.Size size : sizes) {
                float currentRatio = Math.abs(requestRatio - (size.width / (float) size.height));
                if ((currentRatio <= minRatio && (size.width <= pW || size.height <= pH)) || currentRatio < minRatio) {
                    minRatio = currentRatio;
                    result = size;
                }
            }
        }
        return result;
    }


    public final Camera.Parameters getParameters() {
        return parameters;
    }

    /**
     * Tier 1 gives 1280 and any other value, including 2, gives 640; tierHeight likewise gives 720
     * or 480.
     */
    public static int tierWidth(int sizeTier) {
        return sizeTier == 1 ? 1280 : 640;
    }

    public static int tierHeight(int sizeTier) {
        return sizeTier == 1 ? 720 : 480;
    }
}
