/*
 * Connects the app to a cloud-config library: init passes it the app's identity,
 * registerConfigReceiver listens for its data-change broadcast, requestConfigIfStale asks for a
 * pull, and isConfigEnabled reads on/off switches from the stored configs. Switch reads lean
 * towards on: no configs, a missing key or any parse error all count as enabled.
 */
package com.elmevia.appinfo;

import android.content.IntentFilter;
import android.os.Environment;

import com.ijinshan.cloudconfig.deepcloudconfig.CloudConfigPuller;
import com.ijinshan.cloudconfig.deepcloudconfig.CloudConfigStore;
import com.ijinshan.cloudconfig.deepcloudconfig.ConfigInfo;
import com.ijinshan.cloudconfig.prefs.CloudConfigPrefs;
import com.elmevia.baselib.common.AppContext;
import com.elmevia.baselib.util.Logger;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class CloudConfigHelper {

    private static ConfigReceiver receiver;

    public static void init() {
        CloudConfigPuller.getInstance().init(AppContext.getContext(), new AppInfo());
    }

    /**
     * Registers the data-change receiver at most once per process, under the class lock. receiver
     * is assigned before registering, so a registration that throws is swallowed and not retried
     * on later calls.
     */
    public static void registerConfigReceiver() {
        synchronized (CloudConfigHelper.class) {
            if (receiver == null) {
                try {
                    receiver = new ConfigReceiver();
                    final IntentFilter filter = new IntentFilter();
                    filter.addAction("com.ijinshan.krcmd.deepcloudconfig.CloudDataChangeReceiver.datachange");
                    AppContext.getApplication().registerReceiver(receiver, filter);
                } catch (Exception e) {
                }
            }
        }
    }

    private static HashSet<Object> pending;
    private static Object lock = new Object();

    static void clearPending() {
        synchronized (lock) {
            if (pending != null) {
                for (Object i : pending) {
                }
            }
        }
    }

    /**
     * Among several entries it uses the first whose JSON data has the key, else the first entry.
     * The value is read as a string, so only "0" reads as off; any other value, an absent key, no
     * configs or a parse error reads as on. Example: {"k":0} gives optString "0" and returns
     * false; {"k":2} returns true.
     */
    public static boolean isConfigEnabled(final String moduleName, final String key, final boolean defaultValue) {
        final boolean[] result = new boolean[]{defaultValue};
        try {
            // A null or empty list is thrown as an error so that the catch block returns true.
            final List<ConfigInfo> configList = CloudConfigStore.getInstance().getConfigs(3, moduleName);
            if (configList == null) {
                throw new Exception("No config");
            }

            if (configList.size() <= 0) {
                throw new Exception("No config");
            }

            if (configList.size() > 1) {
                ConfigInfo found = null;
                for (ConfigInfo item : configList) {
                    final JSONObject json = new JSONObject(item.getData());
                    if (json.has(key)) {
                        found = item;
                        break;
                    }
                }

                if (found != null) {
                    final JSONObject jsonObject = new JSONObject(found.getData());
                    final String str = jsonObject.optString(key, null);
                    if (str == null) {
                        // The config exists but lacks the key: the switch defaults to on.
                        result[0] = true;
                    } else {
                        result[0] = !str.equalsIgnoreCase("0");
                    }
                } else {
                    final String str = new JSONObject(configList.get(0).getData()).optString(key, null);
                    if (str == null) {
                        result[0] = true;
                    } else {
                        result[0] = !str.equalsIgnoreCase("0");
                    }
                }
            } else {
                final String str = new JSONObject(configList.get(0).getData()).optString(key, null);
                if (str == null) {
                    result[0] = true;
                } else {
                    result[0] = !str.equalsIgnoreCase("0");
                }
            }
        } catch (Exception e) {
            if (Logger.DEBUG) {
                e.printStackTrace();
            }
            result[0] = true;
        }
        return result[0];
    }

    /**
     * Without an external storage directory nothing is pulled. The stored last-request time
     * defaults to 0, so with no record the elapsed time is huge and a pull is made. For example, a
     * last request 3 hours ago skips and one 5 hours ago pulls. This method reads that time but
     * does not write it.
     */
    public static void requestConfigIfStale() {
        File externalDir = null;
        try {
            externalDir = Environment.getExternalStorageDirectory();
        } catch (Exception e) {
            e.printStackTrace();
        }

        String PULL_CONFIG_FLAG_FILE = ".photogridconfig/pullconfig";
        if (externalDir == null) {
            return;
        }

        // The flag file forces a pull; otherwise pull at most every 4 hours.
        if (new File(externalDir, PULL_CONFIG_FLAG_FILE).exists()) {
            CloudConfigPuller.getInstance().pull();
        } else {
            final long lastTime = CloudConfigPrefs.getInstance().getLong("last_request_version_time", 0L);
            if (System.currentTimeMillis() - lastTime >= TimeUnit.HOURS.toMillis(4)) {
                CloudConfigPuller.getInstance().pull();
            }
        }
    }


}
