/*
 * Shows a finished recording on a loop and lets the user save it, retake it or go home. onCreate
 * takes both paths from the start intent, wires the buttons and decides once, from the active
 * network, whether the upload choice is shown. onResume builds a fresh player and onPause tears it
 * down, so the player exists only while the screen is in front. Saving copies the file on an io
 * thread and then updates the screen on the main thread. The saved flag it sets tells onDestroy to
 * keep the recording instead of deleting it.
 */
package com.elmevia.activity;

import android.arch.lifecycle.Lifecycle;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elmevia.appinfo.CloudConfigHelper;
import com.elmevia.report.event.ResultEvent;
import com.elmevia.baselib.file.FileUtil;
import com.elmevia.baselib.prefs.Prefs;
import com.elmevia.baselib.util.ActivityLauncher;
import com.elmevia.baselib.util.DisplayUtil;
import com.elmevia.baselib.util.Logger;
import com.elmevia.baselib.ui.PlaybackListener;
import com.elmevia.baselib.ui.ScaleType;
import com.elmevia.baselib.ui.TextureVideoView;
import com.elmevia.oagiq.R;
import com.elmevia.service.NetworkConnectService;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public final class ResultActivity extends AbsActivity implements View.OnClickListener, PlaybackListener {
    /**
     * Recording shown and copied by this screen; onDestroy deletes this file unless a save was
     * started.
     */
    private String savedFilePath;
    /**
     * Video the recording was made from; when empty, retake and back open the recorder with no
     * source.
     */
    private String sourceVideoPath;
    private RelativeLayout resultContainer;
    private TextureVideoView videoView;
    private ImageView resultImage;
    private View savedLayout;
    private View finalLayout;

    private Button retakeButton;
    private Button homeButton;
    private ImageButton downloadButton;

    private View uploadLayout;
    private TextView termsView;
    private View uploadChecker;
    private ImageView uploadCheckbox;

    /**
     * Whether a saved copy is also passed to the upload service; it starts from the cloud config,
     * true by default, and flips on each tap of the checker.
     */
    private boolean uploadToBackend;
    /**
     * Set once in onCreate from the network active at that moment; it gates both the upload choice
     * and the upload itself.
     */
    private boolean onWifi;
    /**
     * Set at the start of a save, on the io thread, and never reset, so even a failed copy keeps
     * the recording in onDestroy.
     */
    private boolean saved = false;

    /**
     * The new-task flag lets a context that is not an activity start this screen; the two extras
     * are read back in onCreate.
     */
    public static void start(Context context, String savedFilePath, String sourceVideoPath) {
        Intent intent = new Intent();
        intent.setClassName(context.getPackageName(), ResultActivity.class.getName());
        intent.putExtra("save_file_path", savedFilePath);
        intent.putExtra("source_sound_video", sourceVideoPath);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        ActivityLauncher.startActivity(context, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_result);

        // A new instance has no path yet, so on every fresh create both extras come from the
        // intent.
        if (TextUtils.isEmpty(savedFilePath)) {
            Intent intent = getIntent();
            savedFilePath = intent.getStringExtra("save_file_path");
            sourceVideoPath = intent.getStringExtra("source_sound_video");
        }

        resultImage = findViewById(R.id.result_image);
        resultContainer = findViewById(R.id.result_video);

        // A preloaded image path from prefs, when set, fills the image view; an empty value leaves
        // it as laid out.
        String imagePath = Prefs.getString("result_page_preload_image", "");
        if (!TextUtils.isEmpty(imagePath)) {
            resultImage.setImageURI(Uri.fromFile(new File(imagePath)));
        }

        savedLayout = findViewById(R.id.result_saved_layout);
        finalLayout = findViewById(R.id.result_final_layout);
        retakeButton = findViewById(R.id.result_retake_btn);
        retakeButton.setOnClickListener(this);
        homeButton = findViewById(R.id.result_home_btn);
        homeButton.setOnClickListener(this);
        downloadButton = findViewById(R.id.result_download_btn);
        downloadButton.setOnClickListener(this);

        uploadLayout = findViewById(R.id.result_upload_layout);
        uploadToBackend = CloudConfigHelper.isConfigEnabled("result_page", "upload_to_our_backend", true);
        NetworkInfo networkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Only a Wi-Fi connection shows the upload choice; no active network counts as not on
        // Wi-Fi.
        onWifi = networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
        if (onWifi) {
            uploadLayout.setVisibility(View.VISIBLE);
        } else {
            uploadLayout.setVisibility(View.GONE);
        }
        termsView = findViewById(R.id.result_terms_service);
        termsView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        termsView.setOnClickListener(this);
        uploadChecker = findViewById(R.id.result_upload_checker);
        uploadChecker.setOnClickListener(this);
        uploadCheckbox = findViewById(R.id.upload_checkbox);
        uploadCheckbox.setSelected(uploadToBackend);

        // With no layout limits the window draws under the status and navigation bars, so the
        // margins below keep the final layout clear of both.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.topMargin = DisplayUtil.getStatusBarHeight(this);
        params.bottomMargin = DisplayUtil.getNavigationBarSize(this).y;
        finalLayout.setLayoutParams(params);

        ResultEvent event = new ResultEvent();
        event.action = 1;
        event.report();
    }

    @Override
    protected void onResume() {
        super.onResume();

        RelativeLayout.LayoutParams videoViewParam = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        // A new player is made on every resume because onPause releases and drops the previous
        // one.
        videoView = new TextureVideoView(this);
        videoView.setDataSource(savedFilePath);
        videoView.setScaleType(ScaleType.CENTER_INSIDE);
        videoView.setCallback(this);
        videoView.setLooping(true);
        videoView.setListener(null);
        // Index 0 puts the player beneath any other children of the container.
        resultContainer.addView(videoView, 0, videoViewParam);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pause and release come before the callback is cleared and the field nulled, so this
        // screen stops getting onVideoReady from a player it has let go; removeAllViews takes
        // every child of the container, not only the player.
        videoView.pause();
        videoView.release();
        videoView.setCallback(null);
        resultContainer.removeAllViews();
        videoView = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without a save the recording is deleted here; the result of the delete is ignored.
        if (!saved) {
            File f = new File(savedFilePath);
            if (f.exists()) {
                //noinspection ResultOfMethodCallIgnored
                f.delete();
            }
        }
    }

    @Override
    public void onBackPressed() {
        Logger.log("onBackPressed Called");

        // Back reports action 3 and returns to the recorder instead of running the default back
        // handling.
        ResultEvent event = new ResultEvent();
        event.action = 3;
        event.report();

        goToRecorder();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.result_download_btn: {
                // The body runs on subscription, on the io scheduler. It marks the file saved,
                // shows the saving overlay on the main thread, copies the video to a new mp4,
                // optionally queues an upload and indexes the copy.
                Completable saveTask = Completable.create(e -> {
                    // Set before the copy starts, so onDestroy keeps the recording even if the
                    // screen closes while copying.
                    saved = true;
                    runOnUiThread(() -> {
                        savedLayout.setVisibility(View.VISIBLE);
                        finalLayout.setVisibility(View.GONE);
                    });

                    File src = new File(savedFilePath);

                    // The name is a fixed prefix plus the current time in milliseconds, so each
                    // save gets its own file unless two start in the same millisecond.
                    String fileName = "tiptap_" + Calendar.getInstance().getTimeInMillis();

                    // A folder stored in prefs wins; otherwise the copy goes to a subfolder of the
                    // public Movies directory, which is created when missing.
                    String dirPath = Prefs.getString("result_save_path", Environment
                            .getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_MOVIES)
                            + "/TipTap");
                    if (!new File(dirPath).exists()) {
                        FileUtil.makeDirs(dirPath);
                    }

                    String finalName = fileName + ".mp4";

                    File dst = new File(dirPath, finalName);
                    FileUtil.prepareFile(dst.getPath());

                    // Commons IO copies the whole file; an IOException here is turned by the
                    // Completable into an error and reaches the error handler below.
                    FileUtils.copyFile(src, dst);

                    // Upload needs both the user's choice and the Wi-Fi state read in onCreate.
                    if (uploadToBackend && onWifi) {
                        NetworkConnectService.startUpload(this, dst.getAbsolutePath());
                    }

                    // Scanning the copy adds it to the media store so galleries list it; the scan
                    // result is not needed.
                    MediaScannerConnection.scanFile(this, new String[]{dst.getAbsolutePath()},
                            new String[]{"video/mp4"}, NoOpScanListener.NO_OP_LISTENER);

                    e.onComplete();
                }).subscribeOn(Schedulers.io());

                // The delay holds the success branch for 2 seconds after the copy completes,
                // keeping the saving overlay up at least that long; an error is passed on without
                // that wait.
                saveTask.delay(2000L, TimeUnit.MILLISECONDS, Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(() -> {
                            // Success shows the done state and disables the button with its
                            // listener removed, so a screen allows only one successful save.
                            savedLayout.setVisibility(View.GONE);
                            TextView resultInfo = finalLayout.findViewById(R.id.result_save_btn_hint);
                            resultInfo.setText(R.string.save_successful);
                            uploadLayout.setVisibility(View.GONE);
                            downloadButton.setImageResource(R.drawable.icon_done);
                            downloadButton.setClickable(false);
                            downloadButton.setEnabled(false);
                            downloadButton.setOnClickListener(null);
                            finalLayout.setVisibility(View.VISIBLE);
                        }, error -> {
                            // A failed copy takes the overlay down and leaves the button for
                            // another try.
                            savedLayout.setVisibility(View.GONE);
                            finalLayout.setVisibility(View.VISIBLE);
                            Toast.makeText(this, R.string.toast_save_fail, Toast.LENGTH_SHORT).show();
                        });

                // The save event is reported at once, on the main thread, while the copy may still
                // be running; the duration comes from the recording, not the copy.
                File videoFile = new File(savedFilePath);

                if (onWifi) {
                    ResultEvent event = new ResultEvent();
                    event.action = 11;
                    // Upload state is 1 on Wi-Fi with upload on, 2 on Wi-Fi with upload off, and 3
                    // when not on Wi-Fi.
                    event.uploadState = !uploadToBackend ? (byte) 2 : (byte) 1;
                    event.videoDuration = getVideoDurationSeconds(videoFile);

                    event.report();
                } else {
                    ResultEvent event = new ResultEvent();
                    event.action = 11;
                    event.uploadState = 3;
                    event.videoDuration = getVideoDurationSeconds(videoFile);

                    event.report();
                }

                break;
            }

            case R.id.result_home_btn: {
                Intent intent = new Intent();
                intent.setClassName(getPackageName(), MainActivity.class.getName());
                // Clear-top brings an existing MainActivity to the front and closes what sits
                // above it; this screen then finishes and reports action 4.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ActivityLauncher.startActivity(this, intent);
                finish();

                ResultEvent event = new ResultEvent();
                event.action = 4;
                event.report();

                break;
            }

            case R.id.result_retake_btn: {
                goToRecorder();

                ResultEvent event = new ResultEvent();
                event.action = 2;
                event.report();

                break;
            }

            case R.id.result_upload_checker: {
                // The choice is written to prefs as well as to the field; onCreate takes its
                // starting value from the cloud config.
                uploadToBackend = !uploadToBackend;
                Prefs.putBoolean("upload_to_backend", uploadToBackend);

                uploadCheckbox.setSelected(uploadToBackend);
                break;
            }

            case R.id.result_terms_service: {
                LegalActivity.launch(this, LegalActivity.TYPE_TOS);
                break;
            }

            default:
                break;
        }
    }

    /**
     * Opens a new recorder, passing the source video as a file Uri when there is one, then
     * finishes this screen; retake and back both use it.
     */
    private void goToRecorder() {
        if (TextUtils.isEmpty(sourceVideoPath)) {
            VideoRecorderActivity.start(this);
        } else {
            VideoRecorderActivity.startWithUri(this, Uri.fromFile(new File(sourceVideoPath)));
        }
        finish();
    }

    /**
     * Reads the duration metadata in milliseconds and truncates it to whole seconds, so 15999 ms
     * gives 15.
     */
    private int getVideoDurationSeconds(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(getApplicationContext(), Uri.fromFile(file));
            // A missing duration makes parseInt throw NumberFormatException, which leaves this
            // method and the click handler.
            return Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                    / 1000;
        } finally {
            try {
                // Release runs even when reading fails, and an IOException from it is dropped so
                // it cannot replace the result or the first exception.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public void onVideoReady() {
        // The player may finish preparing after the screen has left the resumed state, so it
        // starts only while resumed and is paused otherwise.
        if (getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {
            videoView.start();
        } else {
            videoView.pause();
        }
    }

}
