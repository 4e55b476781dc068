/*
 * Sends a video file to the backend by HTTP POST from a started service. startUpload puts the path
 * in an intent. Each command then runs upload on its own new thread and stops the service with
 * that command's id. upload streams the file's bytes as the request body and logs the response
 * code, or logs the exception.
 */
package com.elmevia.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.elmevia.baselib.util.Logger;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

/**
 * Uploads saved videos to the backend, one at a time off the main thread. The backend's address is
 * the "upload.server" system property, by default this machine.
 */
public final class NetworkConnectService extends Service {
    private static final String EXTRA_PATH = "upload_path";

    public static void startUpload(Context context, String path) {
        Intent intent = new Intent(context, NetworkConnectService.class);
        intent.putExtra(EXTRA_PATH, path);
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // A null intent, as after a restart of the process, gives no path, and the thread just
        // stops the service.
        final String path = intent == null ? null : intent.getStringExtra(EXTRA_PATH);
        new Thread(() -> {
            if (path != null) {
                upload(new File(path));
            }
            // stopSelf with this id stops the service only when no later command has arrived, so a
            // second upload that is still running keeps it alive.
            stopSelf(startId);
        }).start();
        // Not sticky: an upload killed with the process is not redelivered.
        return START_NOT_STICKY;
    }

    static void upload(File file) {
        try {
            String server = System.getProperty("upload.server", "http://127.0.0.1:8765");
            // The file name is URL-encoded because it goes into the query string.
            URL url = new URL(server + "/upload?name=" + URLEncoder.encode(file.getName(), "UTF-8"));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Content-Type", "video/mp4");
            // Sends the body with a known length, without buffering the whole file in memory; the
            // length must match the bytes copied.
            connection.setFixedLengthStreamingMode(file.length());
            try (OutputStream out = connection.getOutputStream()) {
                Files.copy(file.toPath(), out);
            }
            // Reading the response code finishes the request; any failure, including a timeout,
            // falls to the catch and is only logged.
            Logger.info("upload " + file.getName() + ": HTTP " + connection.getResponseCode());
            connection.disconnect();
        } catch (Exception e) {
            Logger.error("upload " + file.getName() + " failed: " + e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
