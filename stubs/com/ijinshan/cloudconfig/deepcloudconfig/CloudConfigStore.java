// Stand-in for the cloud-config client's CloudConfigStore, whose code can't be had here: keeps
// the pulled configs per module in the SharedPreferences file "cloudconfig_store".
package com.ijinshan.cloudconfig.deepcloudconfig;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CloudConfigStore {
    private static final CloudConfigStore INSTANCE = new CloudConfigStore();

    public static CloudConfigStore getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the stored configs of the module in the server's order, or null when none are
     * stored. The type is not used.
     */
    public List<ConfigInfo> getConfigs(int type, String module) {
        final SharedPreferences prefs = prefs();
        final String text = prefs == null ? null : prefs.getString(module, null);
        if (text == null) {
            return null;
        }
        try {
            final JSONArray array = new JSONArray(text);
            final List<ConfigInfo> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(new ConfigInfo(array.getString(i)));
            }
            return list;
        } catch (JSONException e) {
            return null;
        }
    }

    /** Replaces everything stored with the given data texts per module. */
    void replaceAll(Map<String, List<String>> configs) {
        final SharedPreferences.Editor editor = prefs().edit().clear();
        for (Map.Entry<String, List<String>> entry : configs.entrySet()) {
            editor.putString(entry.getKey(), new JSONArray(entry.getValue()).toString());
        }
        editor.commit();
    }

    private static SharedPreferences prefs() {
        final Context context = CloudConfigPuller.getInstance().getContext();
        return context == null ? null : context.getSharedPreferences("cloudconfig_store", Context.MODE_PRIVATE);
    }
}
