// Stand-in for the cloud-config client's CloudConfigPuller, whose code can't be had here: fetches
// the configs from the config server at the System property "cloudconfig.server" (default
// http://127.0.0.1:8765) and stores them.
package com.ijinshan.cloudconfig.deepcloudconfig;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ijinshan.cloudconfig.base.AppInfoProvider;
import com.ijinshan.cloudconfig.prefs.CloudConfigPrefs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CloudConfigPuller {
    private static final String TAG = "CloudConfigPuller";
    private static final CloudConfigPuller INSTANCE = new CloudConfigPuller();

    private volatile Context context;
    private volatile AppInfoProvider provider;

    public static CloudConfigPuller getInstance() {
        return INSTANCE;
    }

    /** Keeps the application context and the identity provider. */
    public void init(Context context, AppInfoProvider provider) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.provider = provider;
    }

    /** The application context given to init, or null before it. */
    public Context getContext() {
        return context;
    }

    /**
     * Sends the app's identity to the server and stores the configs it answers, synchronously.
     * On any failure it logs and leaves the stored configs and the request time unchanged.
     */
    public void pull() {
        final Context ctx = context;
        final AppInfoProvider info = provider;
        if (ctx == null || info == null) {
            Log.w(TAG, "pull before init");
            return;
        }
        HttpURLConnection conn = null;
        try {
            final JSONObject body = new JSONObject()
                    .put("version", info.getVersionName())
                    .put("package", info.getPackageName())
                    .put("channel", info.getChannel())
                    .put("appid", info.getAppId())
                    .put("userid", info.getUserId())
                    .put("token", info.getToken())
                    .put("device", info.getDeviceInfo());
            final String server = System.getProperty("cloudconfig.server", "http://127.0.0.1:8765");
            conn = (HttpURLConnection) new URL(server + "/config").openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + conn.getResponseCode());
            }
            final String text;
            try (InputStream in = conn.getInputStream()) {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            final JSONArray items = new JSONObject(text).getJSONArray("configs");
            final Map<String, List<String>> configs = new LinkedHashMap<>();
            for (int i = 0; i < items.length(); i++) {
                final JSONObject item = items.getJSONObject(i);
                configs.computeIfAbsent(item.getString("module"), k -> new ArrayList<>())
                        .add(item.get("data").toString());
            }
            CloudConfigStore.getInstance().replaceAll(configs);
            CloudConfigPrefs.getInstance().putLong("last_request_version_time", System.currentTimeMillis());
            ctx.sendBroadcast(new Intent("com.ijinshan.krcmd.deepcloudconfig.CloudDataChangeReceiver.datachange"));
        } catch (Exception e) {
            Log.w(TAG, "config pull failed", e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
