/*
 * Runs FFmpegManager.merge end to end against the bound TTFFmpegService, using small clips that
 * AppDriver generates and ffprobe then measures. The start helper collects every callback into a
 * comma-joined string, and merge waits for a callback and for the service's job to end before
 * returning it. The cases cover rates 1 and 0.5, a quarter rotation, the error messages for
 * missing or unreadable inputs, and cancelling.
 */
package com.elmevia.baselib.ffmpeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.Process;

import com.elmevia.AppDriver;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import io.reactivex.disposables.Disposable;

@RunWith(RobolectricTestRunner.class)
public class MergeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File dir = app.getCacheDir();
    private final File spedUp = new File(app.getFilesDir(), "tmpVideo.mp4");
    private TTFFmpegService service; // kept alive, as the host keeps a bound service

    @Before
    public void host() {
        // The service stays bound in a field so jobEnded can read its job.
        service = AppDriver.bindsTo(TTFFmpegService.class);
    }

    /** Starts a merge; back[0] lists, by commas, "result:" + path and "error:" + message as they come. */
    private String[] start(FFmpegManager manager, File record, File source, double rate, int rotation) {
        // A one-element array lets the anonymous callback write a result the caller can read; it
        // stays null until the first callback.
        String[] back = new String[1];
        manager.merge(app, record.getPath(), source.getPath(), rate, rotation, new FFmpegCallback() {
            public void onStart() {
            }

            public void onComplete(String path) {
                // Appends with a comma, so a result followed by an error reads
                // "result:/path,error:msg".
                back[0] = (back[0] == null ? "" : back[0] + ",") + "result:" + path;
            }

            public void onError(String message) {
                back[0] = (back[0] == null ? "" : back[0] + ",") + "error:" + message;
            }
        });
        return back;
    }

    /** What a merge sends back once the service's job, if one ran, has ended. */
    private String merge(File record, File source, double rate, int rotation) throws InterruptedException {
        String[] back = start(new FFmpegManager(), record, source, rate, rotation);
        // The wait lasts up to 20000 ms; its return value is not checked, so on a timeout back[0]
        // is returned as it stands.
        AppDriver.await(() -> back[0] != null && jobEnded(), 20000);
        return back[0];
    }

    private boolean jobEnded() {
        // Reads the service's private "disposable" field by reflection; null means no job was
        // started.
        Disposable job = ReflectionHelpers.getField(service, "disposable");
        return job == null || job.isDisposed();
    }

    private String merge(File record, File source, double rate) throws InterruptedException {
        return merge(record, source, rate, 0);
    }

    /** The merged file's tracks and length, as ffprobe reads them. */
    private List<String> result(String back) throws Exception {
        assertTrue(back, back.startsWith("result:"));
        // Drops the seven characters of "result:" to get the merged file's path.
        return AppDriver.probe(new File(back.substring(7)));
    }

    @Test
    public void mergesAtRateOneAndHalfWithTheSoundCutToTheVideo() throws Exception {
        File source = AppDriver.makeClip(new File(dir, "source.mp4"), 3, true);
        AppDriver.mediaKnows(source, source);

        // Rate 1 copies the recording: 2050 ms of video, and the sound cut to it.
        File record = AppDriver.makeClip(new File(dir, "record.mp4"), 2.05, false);
        AppDriver.mediaKnows(record, spedUp);
        List<String> merged = result(merge(record, source, 1));
        assertEquals(Arrays.asList("video", "audio"), merged.subList(0, 2));
        // Length in milliseconds, allowed to differ by up to 60.
        assertEquals(2050, Long.parseLong(merged.get(2)), 60);

        // Rate 0.5 speeds the 1900 ms recording up to what ffmpeg's setpts=0.5*PTS makes of it.
        record = AppDriver.makeClip(new File(dir, "record2.mp4"), 1.9, false);
        File twin = new File(dir, "twin.mp4");
        // Builds a reference file with the same setpts filter and no audio, whose length is the
        // expected length of the merge.
        AppDriver.run("ffmpeg", "-i", record.getPath(), "-filter:v", "setpts=0.5*PTS", "-an", twin.getPath());
        AppDriver.mediaKnows(twin, spedUp);
        long length = Long.parseLong(AppDriver.probe(twin).get(1));
        // Checks that the sped-up reference is actually shorter than the 1900 ms recording.
        assertTrue(length < 1500);
        merged = result(merge(record, source, 0.5));
        assertEquals(Arrays.asList("video", "audio"), merged.subList(0, 2));
        assertEquals(length, Long.parseLong(merged.get(2)), 60);

        // Rotation 1 turns the 160x120 picture a quarter.
        String turned = merge(record, source, 0.5, 1);
        result(turned);
        // A quarter turn swaps the 160x120 frame, so ffprobe reports width 120 and height 160.
        assertEquals("120,160", AppDriver.run("ffprobe", "-v", "error", "-select_streams", "v",
                "-show_entries", "stream=width,height", "-of", "csv=p=0", turned.substring(7)).trim());
    }

    @Test
    public void errorsComeBackWithTheirMessage() throws Exception {
        File clip = AppDriver.makeClip(new File(dir, "clip.mp4"), 1, true);
        File missing = new File(dir, "missing.mp4");
        // A missing recording and a missing sound file each name their own argument in the
        // message.
        assertEquals("error:sourceFile doesn't exist!", merge(missing, clip, 1));
        assertEquals("error:soundFile doesn't exist!", merge(clip, missing, 1));

        File broken = new File(dir, "broken.mp4");
        Files.write(broken.toPath(), "not a video".getBytes());
        // An unreadable recording fails with an empty message after the prefix.
        assertEquals("error:", merge(broken, clip, 0.5));
        // The copy at rate 1 is made, then the copy's length can't be read.
        AppDriver.mediaKnows(clip, clip);
        assertEquals("error:", merge(clip, clip, 1));

        FFmpegManager manager = new FFmpegManager();
        String[] back = start(manager, clip, clip, 0.5, 0);
        manager.cancel();
        // The cancel callback is posted to the main looper, so the looper is idled before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("error:cancel", back[0]);
        // Cancelling also kills the process, which the shadow process records.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
