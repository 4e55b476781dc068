package com.elmevia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmevia.baselib.common.AppContext;
import com.elmevia.baselib.prefs.Prefs;
import com.elmevia.baselib.provider.PreferenceStore;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Drives the app under Robolectric as a device would: the host's media player knows every file,
 * started screens are awaited while the main looper runs, and a screen's visible texts are read.
 */
public final class AppDriver {
    /** Lets the host's media player play any source, as a device's would. */
    public static void mediaPlayerPlaysAnything() {
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(4000, 0));
    }

    /**
     * Runs the main looper until screens are started, and returns them in the order they were
     * started; empty after the timeout.
     */
    public static List<Intent> awaitStarted(long timeoutMs) throws InterruptedException {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        long end = System.currentTimeMillis() + timeoutMs;
        while (app.peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        LinkedList<Intent> started = new LinkedList<>();
        for (Intent intent; (intent = app.getNextStartedActivity()) != null; ) {
            started.addFirst(intent);
        }
        return started;
    }

    /** The texts the user can see on the screen, one per line, in layout order. */
    public static String visibleTexts(Activity activity) {
        StringBuilder sb = new StringBuilder();
        collect(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), sb);
            }
        }
    }

    /** Runs the main looper until the condition holds or the timeout passes; returns it. */
    public static boolean await(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }

    /** Drops the app's singletons (context, settings store) as a process end does; call after a test. */
    public static void endProcess() {
        ReflectionHelpers.setStaticField(AppContext.class, "instance", null);
        ReflectionHelpers.setStaticField(PreferenceStore.class, "instance", null);
        ReflectionHelpers.setStaticField(Prefs.class, "instance", null);
    }

    /** Runs a program of this machine (ffmpeg, ffprobe) and returns what it prints; fails on an error. */
    public static String run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IllegalStateException(String.join(" ", command) + "\n" + out);
        }
        return out;
    }

    /** Makes a small clip with ffmpeg: a 20 fps test picture, with a tone as its sound if asked. */
    public static File makeClip(File file, double seconds, boolean sound) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y", "-f", "lavfi",
                "-i", "testsrc=size=160x120:rate=20"));
        if (sound) {
            cmd.addAll(Arrays.asList("-f", "lavfi", "-i", "sine"));
        }
        cmd.addAll(Arrays.asList("-t", "" + seconds, "-pix_fmt", "yuv420p", file.getPath()));
        run(cmd.toArray(new String[0]));
        return file;
    }

    /** What ffprobe reads of a file: its track types in order (video, audio), then its length in ms. */
    public static List<String> probe(File file) throws Exception {
        List<String> lines = new ArrayList<>(Arrays.asList(run("ffprobe", "-v", "error", "-show_entries",
                "stream=codec_type:format=duration", "-of", "csv=p=0", file.getPath()).trim().split("\\s+")));
        int last = lines.size() - 1;
        lines.set(last, "" + Math.round(Double.parseDouble(lines.get(last)) * 1000));
        return lines;
    }

    /**
     * The host's media stack reports the file as ffprobe reads it, under the path of {@code as}:
     * MediaExtractor lists its tracks and MediaMetadataRetriever gives its length.
     */
    public static void mediaKnows(File file, File as) throws Exception {
        List<String> probe = probe(file);
        Uri uri = Uri.fromFile(as);
        for (String type : probe.subList(0, probe.size() - 1)) {
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri, null),
                    "audio".equals(type) ? MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1)
                            : MediaFormat.createVideoFormat("video/avc", 160, 120), new byte[0]);
        }
        String length = probe.get(probe.size() - 1);
        ShadowMediaMetadataRetriever.addMetadata(as.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, length);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri),
                MediaMetadataRetriever.METADATA_KEY_DURATION, length);
    }

    /** Plays the host's part for bindService: binding the service class connects to a created one. */
    public static <T extends Service> T bindsTo(Class<T> type) {
        T service = Robolectric.buildService(type).create().get();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), type), service.onBind(null));
        app.setBindServiceCallsOnServiceConnectedDirectly(true);
        return service;
    }

    /** Starts a test as a new process: no singletons of an earlier test; AppContext is this app. */
    public static void newProcess() {
        endProcess();
        AppContext.init(RuntimeEnvironment.getApplication());
    }

    /**
     * A rule that runs each test as a new process whose media player plays anything, and drops
     * the app's singletons after it.
     */
    public static TestRule newProcessRule() {
        return new ExternalResource() {
            @Override
            protected void before() {
                newProcess();
                mediaPlayerPlaysAnything();
            }

            @Override
            protected void after() {
                endProcess();
            }
        };
    }
}
