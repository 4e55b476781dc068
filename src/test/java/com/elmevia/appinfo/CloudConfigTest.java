package com.elmevia.appinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.elmevia.AppDriver;
import com.elmevia.activity.ResultActivity;
import com.elmevia.oagiq.R;
import com.ijinshan.cloudconfig.deepcloudconfig.CloudConfigPuller;
import com.ijinshan.cloudconfig.prefs.CloudConfigPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import stubserver.StandInServer;

/**
 * The client is process-wide and keeps the first Application it was given, as on a device; each
 * case pulls what it reads, since a pull replaces everything stored.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudConfigTest {
    /**
     * Broadcast action expected as the first broadcast intent after a pull.
     */
    private static final String CHANGE = "com.ijinshan.krcmd.deepcloudconfig.CloudDataChangeReceiver.datachange";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private File configs;
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        configs = tmp.newFile("configs.json");
        // Port 0 lets the server pick a free port; it serves the contents of configs on each
        // request.
        server = StandInServer.start(0, configs, tmp.newFolder("uploads"));
        // The client is pointed at the local server through this system property, which is cleared
        // again after each case.
        System.setProperty("cloudconfig.server", "http://127.0.0.1:" + server.port());
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("cloudconfig.server");
    }

    @Test
    public void aPullSetsTheSwitchTheResultScreenStartsFrom() throws Exception {
        AppDriver.mediaPlayerPlaysAnything();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // With the flag file present, requestConfigIfStale pulls on every call, so both loop
        // passes fetch fresh data.
        flagFile().getParentFile().mkdirs();
        flagFile().createNewFile();
        // "1" then "0": the switch and the result screen's upload checkbox follow each value in
        // turn.
        for (String value : new String[]{"1", "0"}) {
            serve("{\"module\":\"result_page\",\"data\":{\"upload_to_our_backend\":\"" + value + "\"}}");
            CloudConfigHelper.requestConfigIfStale();
            boolean on = value.equals("1");
            assertEquals(on, CloudConfigHelper.isConfigEnabled("result_page", "upload_to_our_backend", true));
            ResultActivity.start(app, new File(app.getCacheDir(), "merged.mp4").getPath(), null);
            Activity result = Robolectric.buildActivity(ResultActivity.class,
                    shadowOf(app).getNextStartedActivity()).setup().get();
            assertEquals(on, result.findViewById(R.id.upload_checkbox).isSelected());
        }
        // The host delivers the pull's broadcast to the receiver, which handles it off the main
        // thread.
        Intent change = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(CHANGE, change.getAction());
        // The receiver is called directly with the captured intent.
        new ConfigReceiver().onReceive(app, change);
    }

    @Test
    public void pullsWhenTheLastRequestIsFourHoursOldOrTheFlagFileExists() throws Exception {
        serve("{\"module\":\"stale\",\"data\":{\"k\":\"0\"}}");
        // A last request exactly four hours old counts as stale, so this call pulls and "0" reads
        // as off.
        CloudConfigPrefs.getInstance().putLong("last_request_version_time",
                System.currentTimeMillis() - TimeUnit.HOURS.toMillis(4));
        CloudConfigHelper.requestConfigIfStale();
        assertFalse(CloudConfigHelper.isConfigEnabled("stale", "k", true));

        serve("{\"module\":\"stale\",\"data\":{\"k\":\"1\"}}");
        // The previous pull just updated the request time and there is no flag file yet, so no
        // pull happens and the old "0" remains.
        CloudConfigHelper.requestConfigIfStale();
        assertFalse(CloudConfigHelper.isConfigEnabled("stale", "k", true));

        flagFile().getParentFile().mkdirs();
        // The flag file forces a pull despite the fresh time, and "1" now reads as on even with a
        // default of false.
        flagFile().createNewFile();
        CloudConfigHelper.requestConfigIfStale();
        assertTrue(CloudConfigHelper.isConfigEnabled("stale", "k", false));
    }

    @Test
    public void zeroIsOffAndAMissingKeyConfigOrBadJsonIsOn() throws Exception {
        // Five configs: "one" mixes a string zero, a numeric zero and "off", "many" repeats its
        // module three times, and "bad" carries a string where an object is expected.
        serve("{\"module\":\"one\",\"data\":{\"k\":\"0\",\"n\":0,\"on\":\"off\"}},"
                + "{\"module\":\"many\",\"data\":{\"x\":\"1\"}},"
                + "{\"module\":\"many\",\"data\":{\"k\":\"0\"}},"
                + "{\"module\":\"many\",\"data\":{\"k\":\"1\"}},"
                + "{\"module\":\"bad\",\"data\":\"k=0\"}");
        // Pulls directly, so no staleness check applies.
        CloudConfigPuller.getInstance().pull();
        assertFalse(CloudConfigHelper.isConfigEnabled("one", "k", true));
        // A numeric 0 is off like the string "0", while "off" is not zero and reads as on.
        assertFalse(CloudConfigHelper.isConfigEnabled("one", "n", true));
        assertTrue(CloudConfigHelper.isConfigEnabled("one", "on", false));
        // A key missing from its config reads as on even though the default passed is false.
        assertTrue(CloudConfigHelper.isConfigEnabled("one", "missing", false));
        // The first config that holds the key wins.
        assertFalse(CloudConfigHelper.isConfigEnabled("many", "k", true));
        assertTrue(CloudConfigHelper.isConfigEnabled("many", "missing", false));
        // Data that is not an object, and a module that was never served, also read as on.
        assertTrue(CloudConfigHelper.isConfigEnabled("bad", "k", false));
        assertTrue(CloudConfigHelper.isConfigEnabled("none", "k", false));
    }

    private void serve(String items) throws Exception {
        // Overwrites the file with the given items wrapped as {"configs":[...]}.
        Files.writeString(configs.toPath(), "{\"configs\":[" + items + "]}");
    }

    private static File flagFile() {
        // The flag file that requestConfigIfStale checks under external storage.
        return new File(Environment.getExternalStorageDirectory(), ".photogridconfig/pullconfig");
    }
}
