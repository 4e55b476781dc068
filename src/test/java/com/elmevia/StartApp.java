package com.elmevia;

import android.app.Activity;
import android.content.Intent;

import com.elmevia.activity.SplashActivity;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a device would: the launcher's intent opens the splash under the real
 * Application, and every screen it starts is opened in turn and printed with its visible texts.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppDriver.mediaPlayerPlaysAnything();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(org.robolectric.RuntimeEnvironment.getApplication(), SplashActivity.class);
        Deque<Intent> screens = new ArrayDeque<>(List.of(intent));
        while (!screens.isEmpty()) {
            intent = screens.poll();
            Class<? extends Activity> screen =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            System.out.println("== " + screen.getSimpleName() + " ==");
            System.out.print(AppDriver.visibleTexts(activity));
            screens.addAll(AppDriver.awaitStarted(5000));
        }
    }
}
