/*
 * Checks what the splash screen starts on a first launch and on the launch after it. It reads the
 * started intents, in start order, through AppDriver.awaitStarted, and opens the tutorial with the
 * intent that the splash built.
 */
package com.elmevia;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.elmevia.activity.MainActivity;
import com.elmevia.activity.SplashActivity;
import com.elmevia.activity.TutorialActivity;
import com.elmevia.baselib.prefs.Prefs;
import com.elmevia.oagiq.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void firstLaunchOpensMainWithTutorialOnTopThenMainAlone() throws Exception {
        // The settings store is process-wide: make this a first launch whatever ran before it.
        Prefs.putBoolean("is_first_launch", true);
        Robolectric.buildActivity(SplashActivity.class).setup();
        List<Intent> started = AppDriver.awaitStarted(5000);
        // Both intents are started during this launch, and the main screen comes first, so index 0
        // is main and index 1 is the tutorial.
        assertEquals(2, started.size());
        assertEquals(MainActivity.class.getName(), started.get(0).getComponent().getClassName());
        Intent tutorial = started.get(1);
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        // The tutorial is built from the splash's intent, so any extras it carries reach the
        // screen as on a device.
        Activity screen = Robolectric.buildActivity(TutorialActivity.class, tutorial).setup().get();
        assertEquals(View.GONE, screen.findViewById(R.id.close_btn).getVisibility());

        // The first launch has cleared the flag, so the same splash now starts the main screen
        // alone.
        Robolectric.buildActivity(SplashActivity.class).setup();
        started = AppDriver.awaitStarted(5000);
        assertEquals(1, started.size());
        assertEquals(MainActivity.class.getName(), started.get(0).getComponent().getClassName());
    }
}
