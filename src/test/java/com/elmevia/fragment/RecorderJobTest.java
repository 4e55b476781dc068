/*
 * Robolectric tests that drive the video recorder screen from launch through countdown, recording
 * and merge to the result screen. The @Before setup registers shadow cameras with two preview
 * sizes and declares the camera feature. Each test then calls open to launch the activity and hand
 * the fragment a surface texture, taps the record button, and runs the countdown out with
 * recording. It then uses until to pump the main looper while work off that thread finishes. The
 * screen, the fragment and the shared texture live in fields, so open must run before tap,
 * recording or assertPreview, and the @After hook destroys the surface only once a fragment
 * exists.
 */
package com.elmevia.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.view.View;

import com.elmevia.AppDriver;
import com.elmevia.activity.ResultActivity;
import com.elmevia.activity.VideoRecorderActivity;
import com.elmevia.baselib.ffmpeg.TTFFmpegService;
import com.elmevia.baselib.util.MediaFileUtil;
import com.elmevia.oagiq.R;
import com.google.android.exoplayer2.Player;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

/** The recorder's job on an exact 9:16 screen (360x640) unless a test says otherwise. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class RecorderJobTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The recorder is expected to write here (checked against the shadow recorder's output path),
     * and tests fill it with a clip beforehand so the merge has something to read.
     */
    private final File record = MediaFileUtil.getRecordFile(app);
    private TTFFmpegService service; // kept alive, as the host keeps a bound service
    private ActivityController<VideoRecorderActivity> screen;
    private VideoRecorderFragment fragment;
    /**
     * One texture serves both the available and destroyed callbacks, so the fragment sees the same
     * object at both ends.
     */
    private final SurfaceTexture texture = new SurfaceTexture(0);

    @Before
    public void host() {
        AppDriver.newProcess();
        // Registers back camera 0 at 90° and front camera 1 at 270°. The default test expects 270,
        // so the front one is picked. The back-camera test clears both and re-adds only camera 0.
        camera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        camera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        service = AppDriver.bindsTo(TTFFmpegService.class);
    }

    /** The window goes away: its texture's surface is destroyed. */
    @After
    public void surfaceDestroyed() {
        // Null if open failed before finding the fragment. The first test also calls this method
        // directly before checking the camera's release, so it can run twice.
        if (fragment != null) {
            fragment.cameraPreview.getSurfaceTextureListener().onSurfaceTextureDestroyed(texture);
        }
    }

    private static void camera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
        // Opens the shadow camera only to add preview sizes, then releases it before the screen
        // opens its own.
        Camera camera = Camera.open(id);
        shadowOf(camera.getParameters()).addSupportedPreviewSize(1280, 720);
        shadowOf(camera.getParameters()).addSupportedPreviewSize(1920, 1080);
        camera.release();
    }

    /** Opens the screen that start runs, and makes its camera preview's surface available. */
    private void open(Runnable start) throws Exception {
        start.run();
        // awaitStarted yields the intents the start call produced, and the first one builds the
        // activity, which setup drives to resumed.
        screen = Robolectric.buildActivity(VideoRecorderActivity.class, AppDriver.awaitStarted(1000).get(0))
                .setup();
        fragment = (VideoRecorderFragment) screen.get().getSupportFragmentManager()
                .findFragmentById(R.id.fragment_frame_layout);
        fragment.cameraPreview.setSurfaceTexture(texture);
        // 120 is the width assertPreview expects; 213 is 120 × 16/9 = 213.3, truncated.
        fragment.cameraPreview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 120, 213);
    }

    private void tap(int id) {
        screen.get().findViewById(id).performClick();
    }

    /** Runs the main looper, stepMs of its clock at a time, until done. */
    private static void until(BooleanSupplier done, long stepMs) throws InterruptedException {
        // The deadline is 20 s of real time. The 10 ms real sleep between passes gives work off
        // the main thread time to progress while the looper clock advances stepMs per pass.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // With stepMs 0 this runs only tasks already due and does not move the clock.
            ShadowLooper.idleMainLooper(stepMs, TimeUnit.MILLISECONDS);
        }
    }

    /** Lets the countdown run out and waits for the camera to record. */
    private ShadowMediaRecorder recording() throws InterruptedException {
        // Three seconds of looper time run the countdown from "3" down to zero.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // Step 0 keeps the clock still, so none of the recording's own time is used up while
        // waiting.
        until(() -> fragment.mediaRecorder != null
                && shadowOf(fragment.mediaRecorder).getState() == ShadowMediaRecorder.STATE_RECORDING, 0);
        return shadowOf(fragment.mediaRecorder);
    }

    private void assertPreview(int width, int height, int viewHeight) {
        Camera.Size size = fragment.cameraManager.getParameters().getPreviewSize();
        // Comparing lists reports both dimensions on failure.
        assertEquals(Arrays.asList(width, height), Arrays.asList(size.width, size.height));
        // The expected height is 120 scaled by the preview's aspect, for example 120 × 1280/720 =
        // 213.3 → 213, or 120 × 640/480 = 160.
        assertEquals(viewHeight, fragment.cameraPreview.getLayoutParams().height);
        assertEquals(120, fragment.cameraPreview.getLayoutParams().width);
    }

    @Test
    public void sampleClipPlaysWhileTheFrontCameraRecordsThenTheMergedResultOpens() throws Exception {
        AppDriver.makeClip(record, 8, false); // what the camera writes while the clip plays 4 s at 0.5
        // setpts=0.5*PTS halves every timestamp, turning the 8 s record into 4 s, and -an drops
        // audio. The merged length is later checked against this twin.
        File twin = new File(app.getCacheDir(), "twin.mp4");
        AppDriver.run("ffmpeg", "-i", record.getPath(), "-filter:v", "setpts=0.5*PTS", "-an", twin.getPath());
        AppDriver.mediaKnows(twin, new File(app.getFilesDir(), "tmpVideo.mp4"));
        AppDriver.mediaKnows(new File("src/main/assets/sample.mp4"), MediaFileUtil.getSampleVideoFile(app));

        open(() -> VideoRecorderActivity.start(app));
        // With no picked clip the front camera is used, and the bundled sample loops at half speed
        // before recording.
        assertEquals(270, fragment.cameraManager.getSensorOrientation());
        assertPreview(1280, 720, 213);
        Camera camera = fragment.cameraManager.getCamera();
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals("asset:///sample.mp4", fragment.player.getCurrentMediaItem().localConfiguration.uri.toString());
        assertEquals(0.5f, fragment.player.getPlaybackParameters().speed, 0f);
        assertEquals(Player.REPEAT_MODE_ONE, fragment.player.getRepeatMode());

        tap(R.id.recording_progress_bar);
        assertEquals("3", fragment.countdownText.getText().toString());
        assertEquals(View.VISIBLE, fragment.countdownText.getVisibility());
        ShadowMediaRecorder recorder = recording();
        assertEquals(record.getAbsolutePath(), recorder.getOutputPath());
        assertEquals(Arrays.asList(1280, 720), Arrays.asList(recorder.getVideoWidth(), recorder.getVideoHeight()));
        // 30 × 1280 × 720 = 27,648,000 bits per second.
        assertEquals(30 * 1280 * 720, recorder.getVideoEncodingBitRate());
        assertTrue(fragment.player.getPlayWhenReady());
        // Once recording starts, looping stops, so the clip ends once and triggers the merge.
        assertEquals(Player.REPEAT_MODE_OFF, fragment.player.getRepeatMode());

        until(() -> fragment.merging, 100); // the clip has ended
        List<Intent> started = AppDriver.awaitStarted(20000);
        assertEquals(1, started.size());
        Intent result = started.get(0);
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        assertNull(result.getStringExtra("source_sound_video"));
        // The probe lists stream kinds and then a duration. The merge has video and audio, so its
        // duration is entry 2, while the twin has no audio, so its duration is entry 1. The two
        // must agree within 60.
        List<String> merged = AppDriver.probe(new File(result.getStringExtra("save_file_path")));
        assertEquals(Arrays.asList("video", "audio"), merged.subList(0, 2));
        assertEquals(Long.parseLong(AppDriver.probe(twin).get(1)), Long.parseLong(merged.get(2)), 60);
        assertTrue(screen.get().isFinishing());

        // Tearing down after the merge has finished must show no toast and keep the record file.
        screen.pause().stop().destroy(); // the finished merge is not cancelled
        assertEquals(0, ShadowToast.shownToastCount());
        assertTrue(record.exists());
        surfaceDestroyed();
        // The destroyed-surface callback is what releases the camera here.
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void pickedClipWithoutSoundMergesOnceIntoTheVideoAlone() throws Exception {
        // The third argument is false here, unlike the back-camera test, which passes true for its
        // picked clip.
        File picked = AppDriver.makeClip(new File(app.getCacheDir(), "picked.mp4"), 1, false);
        AppDriver.mediaKnows(picked, picked);
        AppDriver.makeClip(record, 1, false);
        open(() -> VideoRecorderActivity.startWithUri(app, Uri.fromFile(picked)));
        assertEquals(Uri.fromFile(picked), fragment.player.getCurrentMediaItem().localConfiguration.uri);
        // The epic speed is 0.3 and normal is 1.
        tap(R.id.speed_epic);
        assertEquals(0.3f, fragment.player.getPlaybackParameters().speed, 0f);
        tap(R.id.speed_normal);
        assertEquals(1f, fragment.player.getPlaybackParameters().speed, 0f);

        tap(R.id.recording_progress_bar);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("2", fragment.countdownText.getText().toString());
        // A second tap during the countdown cancels it. Three more seconds pass without recording,
        // and the hidden countdown, visible speed bar and restored looping confirm the idle state.
        tap(R.id.recording_progress_bar); // cancels the countdown
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(View.GONE, fragment.countdownText.getVisibility());
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.play_speed_layout).getVisibility());
        assertEquals(Player.REPEAT_MODE_ONE, fragment.player.getRepeatMode());

        tap(R.id.recording_progress_bar);
        recording();
        tap(R.id.recording_progress_bar); // stops after the remaining 1000 ms, by when the clip has ended
        until(() -> fragment.merging, 200);
        // The merge's subscription must be disposed before the service connections are counted.
        until(() -> fragment.mergeDisposable.isDisposed(), 0);
        ShadowApplication host = shadowOf(app);
        // Counting bound and already-unbound connections together shows the service was bound
        // exactly once for the merge.
        assertEquals(1, host.getBoundServiceConnections().size() + host.getUnboundServiceConnections().size());
        List<Intent> started = AppDriver.awaitStarted(20000);
        assertEquals(1, started.size());
        // A picked clip is passed on as the sound source. The result holds only a video stream of
        // 1000, matching the 1 s record.
        assertEquals(picked.getPath(), started.get(0).getStringExtra("source_sound_video"));
        assertEquals(Arrays.asList("video", "1000"),
                AppDriver.probe(new File(started.get(0).getStringExtra("save_file_path"))));
    }

    @Test
    public void aRecreatedScreenKeepsOneRecorder() throws Exception {
        open(() -> VideoRecorderActivity.start(app));
        screen.recreate();
        // After recreation exactly one fragment exists, so the recorder was not added a second
        // time.
        assertEquals(1, screen.get().getSupportFragmentManager().getFragments().size());
    }

    @Test
    @Config(qualifiers = "w360dp-h600dp")
    public void backCameraAtTier2AndLeavingMidMergeCancelsIt() throws Exception {
        // Only the back camera remains, and the shorter 600dp screen yields the 640x480 preview.
        ShadowCamera.clearCameraInfo();
        camera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        File picked = AppDriver.makeClip(new File(app.getCacheDir(), "picked.mp4"), 1, true);
        AppDriver.mediaKnows(picked, picked);
        AppDriver.makeClip(record, 2, false);
        open(() -> VideoRecorderActivity.startWithUri(app, Uri.fromFile(picked)));
        assertEquals(90, fragment.cameraManager.getSensorOrientation());
        assertPreview(640, 480, 160);

        tap(R.id.recording_progress_bar);
        recording();
        until(() -> fragment.merging, 100);
        // Leaving while merging cancels it, which shows the save-failed toast, deletes the record,
        // finishes the screen and starts no result activity.
        screen.pause().stop();
        assertEquals(app.getString(R.string.toast_save_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(record.exists());
        assertTrue(screen.get().isFinishing());
        assertTrue(AppDriver.awaitStarted(1000).isEmpty());
    }
}
