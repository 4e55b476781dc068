/*
 * Opens the result screen on a copied sample clip as the recorder would, and checks saving, the
 * upload opt-in, a failed copy, and retake and back. setUp starts a local server that serves
 * configs and stores uploads in a temporary folder. It points the config and upload clients at
 * that server through system properties and pulls the configs before any screen opens. tearDown
 * stops the server, clears the properties and resets the Rx scheduler hooks. Report events are
 * read from the log under the Report tag. One test swaps the io scheduler for a TestScheduler so
 * it can check the state before the copy runs.
 */
package com.elmevia.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.elmevia.AppDriver;
import com.elmevia.baselib.prefs.Prefs;
import com.elmevia.baselib.ui.TextureVideoView;
import com.elmevia.oagiq.R;
import com.elmevia.service.NetworkConnectService;
import com.ijinshan.cloudconfig.deepcloudconfig.CloudConfigPuller;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

import stubserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {
    /**
     * Holds the folder the server writes uploads into. It is deleted after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The merged clip the screen plays and saves. It lives in the cache directory and is recreated
     * for each test.
     */
    private File result;
    private File uploads;
    private StandInServer server;

    /** A merged clip as the recorder leaves it, the stand-in server, and its configs pulled. */
    @Before
    public void setUp() throws Exception {
        // This class has no process rule, so it sets up the media player here.
        AppDriver.mediaPlayerPlaysAnything();
        result = new File(app.getCacheDir(), "merged.mp4");
        FileUtils.copyInputStreamToFile(app.getAssets().open("sample.mp4"), result);
        // The shadow retriever knows nothing about the copied file. The 4000 ms registered here
        // lets the screen report videoDuration=4, that is 4000 / 1000.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.fromFile(result)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        uploads = tmp.newFolder("uploads");
        // The server stores each uploaded file in the uploads folder, and its port is read back
        // for the properties below.
        server = StandInServer.start(0, new File("stubs/configs.json"), uploads);
        System.setProperty("cloudconfig.server", "http://127.0.0.1:" + server.port());
        System.setProperty("upload.server", "http://127.0.0.1:" + server.port());
        // Configs are pulled once, before the screen opens, so the screen sees the server's config
        // values.
        CloudConfigPuller.getInstance().pull();
    }

    @After
    public void tearDown() {
        server.stop();
        // Undoes the io scheduler handler that a test may install, so later tests use the real io
        // scheduler again.
        RxJavaPlugins.reset();
        System.clearProperty("cloudconfig.server");
        System.clearProperty("upload.server");
    }

    @Test
    public void saveCopiesTheVideoToMoviesShowsItSavedAndKeepsIt() throws Exception {
        ActivityController<ResultActivity> screen = open(null);
        ResultActivity activity = screen.get();
        ViewGroup video = activity.findViewById(R.id.result_video);
        assertTrue(video.getChildAt(0) instanceof TextureVideoView);
        // There is no Wi-Fi network in this test, and the upload option stays hidden; it is
        // visible in the Wi-Fi test.
        assertEquals(View.GONE, activity.findViewById(R.id.result_upload_layout).getVisibility());

        // The tap returns at once: the copy waits for the io scheduler.
        TestScheduler io = new TestScheduler();
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> io);
        View download = activity.findViewById(R.id.result_download_btn);
        download.performClick();
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "TipTap");
        // The folder does not exist yet, which shows the click only scheduled the copy.
        assertFalse(folder.exists());
        io.triggerActions();
        // The copy's result is handled on the main thread, so the looper must run before the saved
        // layout shows.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.result_saved_layout).getVisibility());
        // The saved layout hides itself later. The await's result is not checked; it only lets
        // that happen before the final checks.
        AppDriver.await(() -> activity.findViewById(R.id.result_saved_layout).getVisibility() != View.VISIBLE, 5000);

        File[] copies = folder.listFiles();
        // Exactly one copy exists, and it is named with a run of digits between the prefix and
        // ".mp4".
        assertEquals(1, copies.length);
        assertTrue(copies[0].getName().matches("tiptap_\\d+\\.mp4"));
        assertArrayEquals(Files.readAllBytes(result.toPath()), Files.readAllBytes(copies[0].toPath()));
        // The copy is passed to the media scanner so that gallery apps can see it.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(copies[0].getAbsolutePath()));
        assertTrue(AppDriver.visibleTexts(activity).contains(activity.getString(R.string.save_successful)));
        assertFalse(download.isEnabled());
        // The report carries the duration in whole seconds. The message is printed on failure to
        // show what was logged.
        assertTrue(reports(), reports().contains("ResultEvent uploadState=3 videoDuration=4 action=11"));
        // Without Wi-Fi no upload service is started.
        assertNull(shadowOf(app).getNextStartedService());

        screen.pause();
        // Pausing removes the video view from its container.
        assertEquals(0, video.getChildCount());
        screen.stop().destroy();
        // A saved result is kept after the screen is destroyed; an unsaved one is deleted, as the
        // retake test checks.
        assertTrue(result.exists());
    }

    @Test
    public void optedInSaveOnWifiUploadsTheCopyToTheServer() throws Exception {
        wifi();
        ResultActivity activity = open(null).get();
        // With Wi-Fi the upload option is shown, and it starts opted in.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.result_upload_layout).getVisibility());
        assertTrue(activity.findViewById(R.id.upload_checkbox).isSelected());

        activity.findViewById(R.id.result_download_btn).performClick();
        assertTrue(reports(), reports().contains("uploadState=1"));
        // The host runs the service that the save started.
        AppDriver.await(() -> shadowOf(app).peekNextStartedService() != null, 5000);
        Intent upload = shadowOf(app).getNextStartedService();
        // The host never runs started services, so the test creates the service with the recorded
        // intent (flags 0, start id 1).
        Robolectric.buildService(NetworkConnectService.class, upload).create().startCommand(0, 1);
        // The service logs the HTTP status of its upload. The wait covers the real network round
        // trip to the local server.
        AppDriver.await(() -> logged("TipTap", "HTTP 200"), 10000);
        File[] stored = uploads.listFiles();
        assertEquals(1, stored.length);
        assertTrue(stored[0].getName().matches("tiptap_\\d+\\.mp4"));
        // The server received the very bytes of the merged clip, stored under the same naming
        // pattern as the saved copy.
        assertArrayEquals(Files.readAllBytes(result.toPath()), Files.readAllBytes(stored[0].toPath()));
    }

    @Test
    public void theCheckerFlipsAndStoresTheOptInAndAnOptedOutSaveUploadsNothing() throws Exception {
        wifi();
        ResultActivity activity = open(null).get();
        View checker = activity.findViewById(R.id.result_upload_checker);
        View checkbox = activity.findViewById(R.id.upload_checkbox);
        checker.performClick();
        assertFalse(checkbox.isSelected());
        // Reading with the opposite default proves a value was actually stored, not just
        // defaulted.
        assertFalse(Prefs.getBoolean("upload_to_backend", true));
        checker.performClick();
        assertTrue(checkbox.isSelected());
        assertTrue(Prefs.getBoolean("upload_to_backend", false));

        // The third click opts out again before saving.
        checker.performClick();
        View download = activity.findViewById(R.id.result_download_btn);
        download.performClick();
        assertTrue(reports(), reports().contains("uploadState=2"));
        // The download button is disabled only once the save is done, so waiting for that lets any
        // upload start before the check.
        AppDriver.await(() -> !download.isEnabled(), 5000);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aCopyThatFailsSaysSoAndGivesTheScreenBack() throws Exception {
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        movies.mkdirs();
        // A plain file at the folder's path makes the folder impossible to create, so the copy
        // fails.
        Files.write(new File(movies, "TipTap").toPath(), new byte[0]); // a file where the folder goes
        ResultActivity activity = open(null).get();
        View download = activity.findViewById(R.id.result_download_btn);
        download.performClick();
        // The copy runs on the real io scheduler here, so the test waits for the toast instead of
        // triggering actions.
        assertTrue(AppDriver.await(() -> ShadowToast.shownToastCount() > 0, 5000));
        assertEquals(app.getString(R.string.toast_save_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.result_saved_layout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.result_final_layout).getVisibility());
        // After a failure the screen returns to its final layout with the download button enabled,
        // so the user can try again.
        assertTrue(download.isEnabled());
    }

    @Test
    public void retakeAndBackReopenTheRecorderAndTheUnsavedFileIsDeleted() throws Exception {
        // The source file is never created; only its path is passed through to the recorder.
        File source = new File(app.getFilesDir(), "source.mp4");
        ActivityController<ResultActivity> screen = open(source.getPath());
        screen.get().findViewById(R.id.result_retake_btn).performClick();
        Intent recorder = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoRecorderActivity.class.getName(), recorder.getComponent().getClassName());
        // Retake reopens the recorder on the same source, passed as a file URI in the intent's
        // data.
        assertEquals(Uri.fromFile(source), recorder.getData());
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        // An unsaved merged clip is deleted when the screen is destroyed.
        assertFalse(result.exists());

        screen = open(null);
        screen.get().onBackPressed();
        recorder = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoRecorderActivity.class.getName(), recorder.getComponent().getClassName());
        // When no source path is given, the recorder intent carries no data.
        assertNull(recorder.getData());
        assertTrue(screen.get().isFinishing());
        // The trailing newline makes each match end at the message's end, so "action=2" does not
        // also match "action=21".
        assertTrue(reports(), reports().contains("action=2\n") && reports().contains("action=3\n"));
    }

    /** Opens the screen as the recorder does. */
    private ActivityController<ResultActivity> open(String sourcePath) {
        // start records its intent on the application shadow, and that intent is read back here to
        // build the screen.
        ResultActivity.start(app, result.getPath(), sourcePath);
        return Robolectric.buildActivity(ResultActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    private void wifi() {
        // Marks a connected Wi-Fi network as active, which is what makes the upload option appear.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static String reports() {
        StringBuilder sb = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Report")) {
            // Each message ends with a newline, which the retake test relies on to match whole
            // endings.
            sb.append(item.msg).append('\n');
        }
        return sb.toString();
    }

    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // This is a substring match, unlike the exact match used in MainActivityTest.
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
