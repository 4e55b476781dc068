// Stand-in for the cloud-config client's CloudConfigPrefs, whose code can't be had here: the
// client's own values in the SharedPreferences file "cloudconfig_prefs".
package com.ijinshan.cloudconfig.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.ijinshan.cloudconfig.deepcloudconfig.CloudConfigPuller;

public class CloudConfigPrefs {
    private static final CloudConfigPrefs INSTANCE = new CloudConfigPrefs();

    public static CloudConfigPrefs getInstance() {
        return INSTANCE;
    }

    /** Returns the stored value, or def when absent or when the puller was never initialised. */
    public long getLong(String key, long def) {
        final SharedPreferences prefs = prefs();
        return prefs == null ? def : prefs.getLong(key, def);
    }

    public void putLong(String key, long value) {
        final SharedPreferences prefs = prefs();
        if (prefs != null) {
            prefs.edit().putLong(key, value).commit();
        }
    }

    private static SharedPreferences prefs() {
        final Context context = CloudConfigPuller.getInstance().getContext();
        return context == null ? null : context.getSharedPreferences("cloudconfig_prefs", Context.MODE_PRIVATE);
    }
}
