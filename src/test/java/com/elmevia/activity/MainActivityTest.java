/*
 * Drives the main screen from a real splash launch and checks its demo clip, its sound toggle, its
 * navigation taps and its permission flow. The helpers tap a view and read back the next started
 * intent. Reading it consumes it, so each check sees only what the latest tap started. A
 * permission request shows up as an intent that carries the request action instead of a class
 * name. Events are checked as whole messages logged under the Report tag. The rule rebuilds the
 * app's singletons for every test, so one test's context and settings objects never reach the
 * next.
 */
package com.elmevia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmevia.AppDriver;
import com.elmevia.baselib.prefs.Prefs;
import com.elmevia.baselib.ui.TextureVideoView;
import com.elmevia.baselib.util.DisplayUtil;
import com.elmevia.baselib.util.VideoUtil;
import com.elmevia.oagiq.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private static final String CAMERA = "android.permission.CAMERA";
    /**
     * Activity.requestPermissions starts an intent with this action and no component, so started()
     * returns this string when a tap asks for permissions.
     */
    private static final String ASK = "android.content.pm.action.REQUEST_PERMISSIONS";

    /**
     * Each test starts with fresh singletons and a media player that accepts any source. The
     * singletons are dropped again after the test.
     */
    @Rule
    public final TestRule process = AppDriver.newProcessRule();

    /** Launches the app and opens the main screen with the intent that the splash starts. */
    static ActivityController<MainActivity> launchMain() throws Exception {
        // The splash's first started intent is the main screen, as LaunchTest checks. A tutorial
        // intent started after it is left unread.
        Robolectric.buildActivity(SplashActivity.class).setup();
        return Robolectric.buildActivity(MainActivity.class, AppDriver.awaitStarted(5000).get(0)).setup();
    }

    /** Taps the view; returns the screen (or the host's screen, by its action) started last. */
    static String tap(Activity activity, int id) {
        // performClick runs the click listener at once. If that listener starts a screen, the
        // intent is already recorded when started() reads it.
        activity.findViewById(id).performClick();
        return started(activity);
    }

    static String started(Activity activity) {
        // The activity's shadow and the application's shadow read the same list of started
        // intents. A tap's intent is therefore gone for any later awaitStarted call.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null
                : intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
    }

    static boolean reported(String line) {
        // The message must match exactly, so "MainPageEvent action=1" is not matched by
        // "action=13".
        return ShadowLog.getLogsForTag("Report").stream().anyMatch(item -> item.msg.equals(line));
    }

    /** Makes the demo view's surface available, as the compositor does, and awaits playback. */
    private static MediaPlayer awaitPlaying(ViewGroup card) throws Exception {
        // The video view is the card's first child. The screen replaces it after a pause, so it is
        // looked up again each time.
        TextureVideoView video = (TextureVideoView) card.getChildAt(0);
        // Robolectric never makes a surface available by itself, so the listener is called by
        // hand. The size given is arbitrary.
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 288, 288);
        // The player is read from the view's private field, because the test needs its shadow
        // state and volume.
        MediaPlayer player = ReflectionHelpers.getField(video, "mediaPlayer");
        assertTrue(AppDriver.await(() -> shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED, 3000));
        return player;
    }

    @Test
    public void mainScreenLoopsTheDemoClipTogglesSoundAndRebuildsItAfterPause() throws Exception {
        // Writes a tiny PNG where the screen looks for its background, so there is a picture to
        // load.
        File background = new File(Prefs.getBackgroundPath());
        background.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(background)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A device's player starts at full volume.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> created.setVolume(1f, 1f));
        ActivityController<MainActivity> main = launchMain();
        MainActivity activity = main.get();
        ImageView backgroundView = activity.findViewById(R.id.background);
        // The background loads after the screen is set up, so the test keeps running the looper
        // until the drawable appears.
        assertTrue(AppDriver.await(() -> backgroundView.getDrawable() != null, 3000));
        assertEquals(DisplayUtil.getStatusBarHeight(activity),
                ((ViewGroup.MarginLayoutParams) activity.findViewById(R.id.title_layout).getLayoutParams()).topMargin);
        ViewGroup card = activity.findViewById(R.id.demo_card);
        // The demo card is laid out square.
        assertEquals(card.getWidth(), card.getHeight());

        MediaPlayer player = awaitPlaying(card);
        assertEquals(DataSource.toDataSource(VideoUtil.getDemoVideo(activity).getPath()),
                shadowOf(player).getDataSource());
        // The clip must loop, because the player is built for a short demo video.
        assertTrue(player.isLooping());
        View sound = activity.findViewById(R.id.sound_off);
        // The sound-off button starts selected, and the player is muted to match: selected means
        // volume 0, unselected means volume 1.
        assertTrue(sound.isSelected());
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
        sound.performClick();
        assertFalse(sound.isSelected());
        assertEquals(1f, shadowOf(player).getLeftVolume(), 0f);
        sound.performClick();
        assertTrue(sound.isSelected());
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);

        View first = card.getChildAt(0);
        // Pausing ends the player (state END) and takes the video view out of the card;
        // indexOfChild returns -1 for a view that is no longer a child.
        main.pause();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertEquals(-1, card.indexOfChild(first));
        main.resume();
        // After resume a new view and player are built. The create listener set that player to 1,
        // yet it plays at 0, so the mute state survives the rebuild.
        assertEquals(0f, shadowOf(awaitPlaying(card)).getLeftVolume(), 0f);

        assertEquals(SettingActivity.class.getName(), tap(activity, R.id.title_setting));
        assertEquals(TutorialActivity.class.getName(), tap(activity, R.id.title_tutorial));
        // Back finishes the main screen instead of leaving it in the background.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Each interaction logs a MainPageEvent. The test checks only that these three action
        // codes were logged.
        assertTrue(reported("MainPageEvent action=1"));
        assertTrue(reported("MainPageEvent action=13"));
        assertTrue(reported("MainPageEvent action=2"));
    }

    @Test
    public void aTapAsksForBothOnlyAFullGrantOpensTheScreenAndOnceGrantedATapOpensIt() throws Exception {
        // No permission is granted yet, so the import card asks instead of opening the picker.
        MainActivity activity = launchMain().get();
        assertEquals(ASK, tap(activity, R.id.import_video_card));
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The import card uses request code 2. The shoot button's request is answered with code 1
        // in the next test.
        assertEquals(2, request.requestCode);
        assertEquals(List.of(STORAGE, CAMERA), List.of(request.requestedPermissions));
        // Empty arrays, as for a cancelled request, start nothing.
        activity.onRequestPermissionsResult(2, new String[0], new int[0]);
        assertNull(started(activity));
        // The results are PERMISSION_GRANTED (0) and PERMISSION_DENIED (-1). One denial is enough
        // to start nothing.
        activity.onRequestPermissionsResult(2, request.requestedPermissions, new int[]{0, -1});
        assertNull(started(activity));
        // Only when both results are granted does the picker open.
        activity.onRequestPermissionsResult(2, request.requestedPermissions, new int[]{0, 0});
        assertEquals(VideoPickerActivity.class.getName(), started(activity));

        // Once the host reports both permissions as granted, taps skip the request and open their
        // screens directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE, CAMERA);
        assertEquals(VideoRecorderActivity.class.getName(), tap(activity, R.id.start_layout));
        assertEquals(VideoPickerActivity.class.getName(), tap(activity, R.id.import_video_card));
        assertTrue(reported("MainPageEvent action=11"));
        assertTrue(reported("MainPageEvent action=12"));
    }

    @Test
    public void shootAsksThenOnceTheSystemWontAskTheToastNamesTheMissingPermissionAndHides() throws Exception {
        MainActivity activity = launchMain().get();
        // The shoot button asks for the permissions on its first tap.
        assertEquals(ASK, tap(activity, R.id.start_layout));
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The result is answered, but the host still reports the permissions as missing. The
        // recorder opens, yet the next tap finds them absent.
        activity.onRequestPermissionsResult(1, asked.requestedPermissions, new int[]{0, 0});
        assertEquals(VideoRecorderActivity.class.getName(), started(activity));
        assertNull(tap(activity, R.id.start_layout));
        // The same request object is still the last one, so this tap did not ask again. It showed
        // the toast instead.
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        View toast = activity.findViewById(R.id.permission_toast);
        TextView text = activity.findViewById(R.id.toast_text);
        assertEquals(View.VISIBLE, toast.getVisibility());
        // Camera is checked before storage: with both missing, the toast names the camera
        // permission.
        assertEquals(activity.getString(R.string.toast_camera_permission), text.getText().toString());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        tap(activity, R.id.start_layout);
        // With camera granted, the same toast now names the missing storage permission.
        assertEquals(activity.getString(R.string.toast_storage_permission), text.getText().toString());
        // After 500 ms of main-looper time the toast is fully opaque.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1f, toast.getAlpha(), 0f);
        // Four seconds of wall time do not hide the toast. Its hiding runs only as main-looper
        // time advances.
        Thread.sleep(4000);
        assertEquals(View.VISIBLE, toast.getVisibility());
        assertTrue(AppDriver.await(() -> {
            // Each poll moves the looper clock 100 ms, so the toast's delayed hide is reached well
            // within the 3 s of wall time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return toast.getVisibility() == View.GONE;
        }, 3000));
    }

    @Test
    public void toastButtonOpensAppSettingsAndThePollBringsMainBackUnlessMainResumed() throws Exception {
        ActivityController<MainActivity> main = launchMain();
        MainActivity activity = main.get();
        assertEquals(ASK, tap(activity, R.id.start_layout));
        // The first tap asked and the second finds the permissions still missing. The second tap
        // shows the toast with its settings button.
        tap(activity, R.id.start_layout);
        activity.findViewById(R.id.toast_cta_btn).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.permission_toast).getVisibility());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        // The settings intent targets this app's own details page through a "package:" data URI.
        assertEquals("package:com.elmevia.oagiq", settings.getDataString());

        // Resuming the main screen here stops the poll from restarting it, even after the
        // permissions are granted below.
        main.pause().resume();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE, CAMERA);
        // The sleep gives any running poll time to act. awaitStarted(0) runs the looper once and
        // drains what was started.
        Thread.sleep(1500);
        assertTrue(AppDriver.awaitStarted(0).isEmpty());

        // tap() consumes the new settings intent. awaitStarted then sees only what the poll
        // starts, and with no resume in between, the poll brings the main screen back.
        tap(activity, R.id.toast_cta_btn);
        Intent back = AppDriver.awaitStarted(3000).get(0);
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK;
        // Only the two flags are masked in, so other flags on the intent do not fail the check.
        assertEquals(flags, back.getFlags() & flags);
    }
}
