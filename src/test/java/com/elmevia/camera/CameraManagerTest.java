/*
 * Checks the camera state transition table and CameraManager's recording size choice on a
 * simulated device. The first case walks all sixteen pairs of current and target states through
 * CameraState.canChangeTo, and the second adds three preview sizes to a shadow camera and compares
 * the chosen size with and without the low-RAM flag.
 */
package com.elmevia.camera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.hardware.Camera;

import com.elmevia.AppDriver;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class CameraManagerTest {
    @Test
    public void stateStartsReleasedAndMovesOnlyAlongItsTransitions() {
        CameraState camera = new CameraState(null, (byte) 0);
        // A new state object starts at 3, which the table below treats as released.
        assertEquals(3, camera.state);
        // The states each target may be reached from: open, preview, stop, release.
        String[] from = {"3", "02", "1", "012"};
        for (int target = 0; target < 4; target++) {
            for (int state = 0; state < 4; state++) {
                camera.state = state;
                assertEquals(state + " to " + target, from[target].contains("" + state),
                        CameraState.canChangeTo(camera, target));
            }
        }
    }

    @Test
    public void lowRamDeviceRecordsAtTheFirstListedSizeUnder1000Wide() {
        AppDriver.newProcess();
        Application app = RuntimeEnvironment.getApplication();
        // Camera 0 is registered and its preview sizes are replaced by the three listed, in this
        // order.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Camera camera = Camera.open(0);
        ShadowCamera.ShadowParameters sizes = shadowOf(camera.getParameters());
        sizes.initSupportedPreviewSizes();
        sizes.addSupportedPreviewSize(1280, 720);
        sizes.addSupportedPreviewSize(800, 600);
        sizes.addSupportedPreviewSize(640, 480);
        // Released so the manager can open the same camera afterwards.
        camera.release();

        CameraManager manager = CameraManager.getInstance();
        manager.setEnabled(true);
        manager.open(false);
        Camera.Size size = manager.chooseVideoSize(app, 1280, 720);
        // On a normal device the requested 1280x720 is listed and is chosen.
        assertEquals(Arrays.asList(1280, 720), Arrays.asList(size.width, size.height));
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setIsLowRamDevice(true);
        size = manager.chooseVideoSize(app, 1280, 720);
        // With low RAM the first listed size narrower than 1000 is taken: 800x600, ahead of
        // 640x480.
        assertEquals(Arrays.asList(800, 600), Arrays.asList(size.width, size.height));
        manager.release();
    }
}
