package com.elmevia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmevia.baselib.common.AppContext;
import com.elmevia.baselib.prefs.Prefs;
import com.elmevia.baselib.provider.PreferenceStore;

import java.util.LinkedList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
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

    /** Starts a test as a new process: no singletons of an earlier test; AppContext is this app. */
    public static void newProcess() {
        endProcess();
        AppContext.init(RuntimeEnvironment.getApplication());
    }
}
