/*
 * Drives the settings, legal and tutorial screens through real taps under Robolectric, starting
 * each screen from the intent its parent fired. The open helper clicks a view, takes the next
 * started intent from the shadow of the calling activity and builds the target activity from it.
 * The page helper reads the last URL loaded into the legal screen's web view and checks that the
 * asset exists. The assertStep helper holds one title and one description fragment per tutorial
 * step and checks all four labels of a step.
 */
package com.elmevia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmevia.AppDriver;
import com.elmevia.baselib.util.DisplayUtil;
import com.elmevia.oagiq.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SettingsLegalTutorialTest {
    @Rule
    public final TestRule process = AppDriver.newProcessRule();

    /** Taps the view and opens the screen that the tap started. */
    private static <T extends Activity> T open(Class<T> screen, Activity from, int viewId) {
        from.findViewById(viewId).performClick();
        // getNextStartedActivity returns the intent the click fired, so the new screen is built
        // from the same extras the app would deliver.
        return Robolectric.buildActivity(screen, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsShowsVersionAndLogoAndOpensTheLegalPageOfEachLink() throws Exception {
        SettingActivity settings = open(SettingActivity.class, MainActivityTest.launchMain().get(), R.id.title_setting);
        assertEquals("Version 1.00 (10000002-32) ", text(settings, R.id.version_view));
        ImageView logo = settings.findViewById(R.id.setting_logo);
        assertNotNull(logo.getDrawable());
        // The logo is laid out at 150 dp converted to pixels for the test display's density.
        assertEquals(DisplayUtil.dpToPx(150), logo.getHeight());
        // Each link is checked on a separate LegalActivity built from its own intent; settings
        // stays open between the two taps.
        assertEquals("tos.html", page(open(LegalActivity.class, settings, R.id.term_of_service)));
        assertEquals("privacy.html", page(open(LegalActivity.class, settings, R.id.privacy_policy)));
        assertNull(MainActivityTest.tap(settings, R.id.back_btn));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void legalPageOfAnyOtherTypeStaysBlank() throws Exception {
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Both values go through LegalActivity.launch, and for each the web view loads no URL, so
        // page returns null.
        for (int type : new int[]{0, 3}) {
            LegalActivity.launch(settings, type);
            assertNull(page(Robolectric.buildActivity(LegalActivity.class,
                    shadowOf(settings).getNextStartedActivity()).setup().get()));
        }
    }

    /** The bundled page the legal screen loaded (it must exist in the assets), or null. */
    private static String page(LegalActivity legal) throws Exception {
        // The shadow web view reports the last URL passed to it, or null if nothing was loaded.
        String url = shadowOf((WebView) legal.findViewById(R.id.webview)).getLastLoadedUrl();
        if (url == null) {
            return null;
        }
        String asset = url.substring("file:///android_asset/".length());
        // Opening the asset throws if the file is not bundled, which fails the test; the stream is
        // closed at once because only its existence matters.
        legal.getAssets().open(asset).close();
        return asset;
    }

    @Test
    public void tutorialStepsThroughThreePagesAndFinishes() throws Exception {
        TutorialActivity tutorial = open(TutorialActivity.class, MainActivityTest.launchMain().get(), R.id.title_tutorial);
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.close_btn).getVisibility());
        Set<Drawable> images = new HashSet<>();
        // Each pass checks the current step, records its image and then clicks the step button;
        // the third click, on the "Finish" label, ends the activity.
        for (int step = 1; step <= 3; step++) {
            assertStep(tutorial, step);
            images.add(((ImageView) tutorial.findViewById(R.id.tutorial_image)).getDrawable());
            assertFalse(tutorial.isFinishing());
            tutorial.findViewById(R.id.turotial_step_btn).performClick();
        }
        // Three entries show that each step set a different drawable instance, since the set
        // compares drawables as objects.
        assertEquals(3, images.size());
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void tutorialBackStepsBackAndLeavesOnlyFromTheFirstStepAndCloseLeaves() throws Exception {
        MainActivity main = MainActivityTest.launchMain().get();
        TutorialActivity tutorial = open(TutorialActivity.class, main, R.id.title_tutorial);
        View next = tutorial.findViewById(R.id.turotial_step_btn);
        // Two clicks move from step 1 to step 3.
        next.performClick();
        next.performClick();
        tutorial.onBackPressed();
        assertStep(tutorial, 2);
        tutorial.onBackPressed();
        assertStep(tutorial, 1);
        assertFalse(tutorial.isFinishing());
        // Back from step 1 leaves the tutorial instead of stepping further back.
        tutorial.onBackPressed();
        assertTrue(tutorial.isFinishing());

        // A second tutorial is opened from the same main screen to check that close finishes it
        // even on the first step.
        tutorial = open(TutorialActivity.class, main, R.id.title_tutorial);
        tutorial.findViewById(R.id.close_btn).performClick();
        assertTrue(tutorial.isFinishing());
    }

    /** The step's own title, subtitle, description and button label are shown. */
    private static void assertStep(Activity tutorial, int step) {
        // Pairs per step: the title at index 2 * step - 2 and a description fragment at 2 * step -
        // 1; for step 2 that is "Record yourself" and "after a 3 second".
        String[] texts = {"Pick a clip", "Use the sample", "Record yourself", "after a 3 second", "Save and share",
                "Both videos"};
        assertEquals(texts[2 * step - 2], text(tutorial, R.id.tutorial_title));
        assertEquals("Step " + step, text(tutorial, R.id.tutorial_subtitle));
        assertTrue(text(tutorial, R.id.tutorial_description).contains(texts[2 * step - 1]));
        assertEquals(step == 3 ? "Finish" : "Next", text(tutorial, R.id.turotial_step_btn));
    }
}
