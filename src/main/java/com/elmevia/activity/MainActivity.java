/*
 * Runs the home screen: a looping demo video in a square card over a saved background image, plus
 * buttons for settings, tutorial, sound, importing a video and recording one. The video view is
 * released in onPause and rebuilt in onResume, and playback starts from a one-second timer or from
 * onVideoReady, but only while resumed. Import and record first pass checkPermissions, which
 * either lets them through, asks the system, or shows an in-app banner. The banner's button opens
 * the app's system settings page and starts polling, which restartIfPermissionsGranted ends by
 * relaunching this activity.
 */
package com.elmevia.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.arch.lifecycle.Lifecycle;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmevia.baselib.prefs.Prefs;
import com.elmevia.baselib.ui.PlaybackListener;
import com.elmevia.baselib.ui.ScaleType;
import com.elmevia.baselib.ui.TextureVideoView;
import com.elmevia.baselib.util.ActivityLauncher;
import com.elmevia.baselib.util.DisplayUtil;
import com.elmevia.baselib.util.VideoUtil;
import com.elmevia.oagiq.R;
import com.elmevia.report.event.MainPageEvent;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class MainActivity extends AbsActivity implements View.OnClickListener, PlaybackListener {

    /**
     * Request codes passed to requestPermissions and matched again in onRequestPermissionsResult,
     * so a later grant opens the recorder or the picker, depending on which card was tapped.
     */
    private static final int REQUEST_CAPTURE_PERMISSIONS = 1;
    private static final int REQUEST_IMPORT_PERMISSIONS = 2;
    CardView demoCard;
    private View settingButton;
    private View tutorialButton;


    private View soundButton;

    private View importVideoCard;


    private View titleLayout;

    /**
     * Set to null in onPause after release; setupVideoPreview then creates a replacement and
     * inserts it into demoCard.
     */
    private TextureVideoView videoView;

    /**
     * Pending one-second delayed start from onResume; it is disposed on every resume and pause, so
     * at most one is pending.
     */
    private Disposable timerDisposable;

    private ImageView backgroundView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        settingButton = findViewById(R.id.title_setting);
        tutorialButton = findViewById(R.id.title_tutorial);

        soundButton = findViewById(R.id.sound_off);
        // A selected sound button means muted; setupVideoPreview copies this into the video, so
        // the preview starts muted.
        soundButton.setSelected(true);
        importVideoCard = findViewById(R.id.import_video_card);

        titleLayout = findViewById(R.id.title_layout);


        settingButton.setOnClickListener(this);
        tutorialButton.setOnClickListener(this);
        soundButton.setOnClickListener(this);
        importVideoCard.setOnClickListener(this);

        backgroundView = findViewById(R.id.background);

        videoView = findViewById(R.id.video_view);
        videoView.setCallback(this);
        findViewById(R.id.start_layout).setOnClickListener(this);

        // Background loading: the saved path is kept only if the file exists and is decoded on an
        // io thread. filter turns the Single into a Maybe, so toSingle makes a missing file an
        // error, and a null decode result fails inside map. Either case only logs and keeps the
        // layout's own background.
        final String path = Prefs.getBackgroundPath();
        final Predicate<String> fileExists = new Predicate<String>() {
            @Override
            public boolean test(String path) throws Exception {
                final File file = new File(path);
                return file.exists();
            }
        };
        final Function<String, Bitmap> decodeBitmap = new Function<String, Bitmap>() {
            @Override
            public Bitmap apply(String path) throws Exception {
                return BitmapFactory.decodeFile(path);
            }
        };
        final Single<Bitmap> pickedBackground = Single.just(path).filter(fileExists).map(decodeBitmap).toSingle();
        pickedBackground.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe((bitmap, throwable) -> {
            if (throwable != null) {
                throwable.printStackTrace();
            } else {
                backgroundView.setImageBitmap(bitmap);
            }
        });

        demoCard = findViewById(R.id.demo_card);
        ViewTreeObserver vto = demoCard.getViewTreeObserver();
        // The listener removes itself so it runs once, after demoCard has been measured; copying
        // width into height makes the card square (320 px wide becomes 320 px tall) before the
        // video is set up in it.
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                demoCard.getViewTreeObserver().removeOnPreDrawListener(this);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) demoCard.getLayoutParams();
                lp.height = demoCard.getWidth();
                demoCard.setLayoutParams(lp);
                setupVideoPreview();
                return true;
            }
        });

        final MainPageEvent showAppEvent = new MainPageEvent();
        showAppEvent.action = 1;
        showAppEvent.report();

        // FLAG_LAYOUT_NO_LIMITS lets the window extend under the status bar, so the title bar gets
        // a top margin equal to the status-bar height and a fixed 56 dp height.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtil.dpToPx(56.0F));
        lp.topMargin = DisplayUtil.getStatusBarHeight(this);
        titleLayout.setLayoutParams(lp);
    }

    /**
     * Builds a new TextureVideoView only when onPause has dropped the old one, inserting it at
     * index 0 beneath the card's other children. It then sets the demo video, center crop, looping
     * and the mute state shown by the sound button. Any exception is logged and leaves the preview
     * unconfigured.
     */
    void setupVideoPreview() {
        try {
            if (videoView == null) {
                videoView = new TextureVideoView(this);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                demoCard.addView(videoView, 0, lp);
            }

            videoView.setScaleType(ScaleType.CENTER_CROP);
            videoView.setDataSource(VideoUtil.getDemoVideo(getBaseContext()).getPath());
            videoView.setMuted(soundButton.isSelected());
            videoView.setLooping(true);
            videoView.setListener(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Drops a start timer left from an earlier resume before scheduling a new one.
        if (timerDisposable != null && !timerDisposable.isDisposed()) {
            timerDisposable.dispose();
            timerDisposable = null;
        }

        // After onPause the view is null and is rebuilt here; on first launch the layout's view is
        // kept and the pre-draw listener configures it.
        if (videoView == null) {
            setupVideoPreview();
        }
        // Playback begins one second later on the main thread, and only if the texture surface
        // exists by then; otherwise starting is left to onVideoReady.
        timerDisposable = Completable.timer(1000L, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(() -> {
            if (videoView.isSurfaceAvailable()) {
                videoView.start();
            }
        });

        // Returning to this screen, for example from the system settings page, stops the
        // permission polling started by the banner button.
        if (settingsTimer != null && !settingsTimer.isDisposed()) {
            settingsTimer.dispose();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (timerDisposable != null && !timerDisposable.isDisposed()) {
            timerDisposable.dispose();
            timerDisposable = null;
        }
        // Releasing and removing the view here means no player is held while the screen is not
        // visible; onResume builds a fresh one.
        videoView.release();
        demoCard.removeView(videoView);
        videoView = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_setting:
                SettingActivity.start(this);
                break;
            case R.id.title_tutorial:
                final MainPageEvent event = new MainPageEvent();
                event.action = 13;
                event.report();

                TutorialActivity.start(this);
                break;
            case R.id.sound_off:
                // Selected means muted, so a selected button unmutes and clears its selection, and
                // an unselected one mutes and becomes selected.
                if (v.isSelected()) {
                    videoView.setMuted(false);
                    v.setSelected(false);
                } else {
                    videoView.setMuted(true);
                    v.setSelected(true);
                }
                break;
            case R.id.import_video_card:
                // The picker opens and the click is reported only when permissions already pass.
                // After a system grant, onRequestPermissionsResult opens the picker without
                // reporting.
                if (checkPermissions(REQUEST_IMPORT_PERMISSIONS)) {
                    VideoPickerActivity.start(this);
                    final MainPageEvent importVideoClickEvent = new MainPageEvent();
                    importVideoClickEvent.action = 12;
                    importVideoClickEvent.report();
                }
                break;
            case R.id.start_layout:
                if (checkPermissions(REQUEST_CAPTURE_PERMISSIONS)) {
                    VideoRecorderActivity.start(this);
                    final MainPageEvent shootVideoClickEvent = new MainPageEvent();
                    shootVideoClickEvent.action = 11;
                    shootVideoClickEvent.report();
                }
                break;
            // The banner is hidden at once and its auto-hide timer cancelled, then this app's
            // system details page is opened so permissions can be granted by hand.
            case R.id.toast_cta_btn:
                permissionToast.clearAnimation();
                permissionToast.setVisibility(View.GONE);
                if (toastTimer != null && !toastTimer.isDisposed()) {
                    toastTimer.dispose();
                    toastTimer = null;
                }
                final Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                final Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                ActivityLauncher.startActivity(this, intent);


                if (settingsTimer != null && !settingsTimer.isDisposed()) {
                    settingsTimer.dispose();
                    settingsTimer = null;
                }
                // intervalRange emits 60 values, the first at once and then one per second, so
                // polling lasts about a minute. The values count up by one from the current time,
                // and each is handled on an io thread by a MainReadyCallback holding this
                // activity.
                settingsTimer = Observable.intervalRange(System.currentTimeMillis(), 60L, 0L, 1L, TimeUnit.SECONDS).observeOn(Schedulers.io())
                        .subscribe(new MainReadyCallback(this));
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilt on every checkPermissions call with the permissions that are still missing.
     */
    private List<String> pendingPermissions;
    /**
     * Message for the banner, set for each missing permission in turn, so the camera message wins
     * when both are missing.
     */
    private int toastMessageRes;

    /**
     * Five-second auto-hide of the banner; disposed when the banner is shown again or its button
     * is pressed.
     */
    private Disposable toastTimer;

    View permissionToast;
    private TextView toastButton;
    private TextView toastText;
    /**
     * Permission polling started after the settings page opens; disposed on resume, on another
     * banner tap, or once restartIfPermissionsGranted sees both permissions.
     */
    private Disposable settingsTimer;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        final MainPageEvent backEvent = new MainPageEvent();
        backEvent.action = 2;
        backEvent.report();
    }

    /**
     * Returns true only when storage and camera are both granted. Otherwise it returns false after
     * either requesting the missing ones or showing the banner. Banner views are looked up on the
     * first call only.
     */
    private boolean checkPermissions(final int requestCode) {
        if (permissionToast == null) {
            permissionToast = findViewById(R.id.permission_toast);
            toastButton = permissionToast.findViewById(R.id.toast_cta_btn);
            toastButton.setOnClickListener(this);
            toastText = permissionToast.findViewById(R.id.toast_text);
        }

        pendingPermissions = new ArrayList<>();
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            pendingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            toastMessageRes = R.string.toast_storage_permission;
        }
        permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            pendingPermissions.add(Manifest.permission.CAMERA);
            toastMessageRes = R.string.toast_camera_permission;
        }
        if (pendingPermissions.size() > 0) {
            boolean request = true;
            // The loop stops at the first permission that may not be requested, so flags of later
            // permissions are not reset on that call. Example: if both are missing on the very
            // first tap, both flags read true and are reset, and one request asks for both.
            for (String permission : pendingPermissions) {
                final boolean showReqPermission = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
                // The per-permission flag reads true only until its first check, so that check
                // always leads to a system request. After that, a request is made only while the
                // system says a rationale should be shown, which is false once the user chose not
                // to be asked again.
                final boolean firstRequest = Prefs.getBoolean("permission_deny_prefix_" + permission, true);

                // every time of running, reset value
                Prefs.putBoolean("permission_deny_prefix_" + permission, false);
                if (showReqPermission || firstRequest) {
                    // ask for permission
                } else {
                    // show explain message
                    request = false;
                    break;
                }
            }

            if (request) {
                ActivityCompat.requestPermissions(this, pendingPermissions.toArray(new String[0]), requestCode);
                return false;
            } else {
                final String toastMessage = getString(toastMessageRes);
                if (toastTimer != null && !toastTimer.isDisposed()) {
                    toastTimer.dispose();
                    toastTimer = null;
                }
                if (permissionToast != null) {
                    if (!TextUtils.isEmpty(toastMessage)) {
                        toastText.setText(toastMessage);
                    }
                    // Cancelling the running fade and clearing its end listener stops an earlier
                    // fade-out from hiding this banner when it finishes.
                    permissionToast.animate().cancel();
                    permissionToast.animate().setListener(null);
                    permissionToast.setAlpha(0f);
                    permissionToast.setVisibility(View.VISIBLE);
                    permissionToast.animate().alpha(1f).setDuration(400).start();
                    // After five seconds the banner fades out over 400 ms, and its end listener
                    // sets it to GONE.
                    toastTimer = Completable.timer(5L, TimeUnit.SECONDS).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(() -> permissionToast.animate().alpha(0f).setDuration(400).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            permissionToast.setVisibility(View.GONE);
                        }
                    }).start());
                }
            }
            // A request was sent or the banner shown; either way the caller must not go on now.
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        int grantedCount = 0;
        for (int permission : grantResults) {
            if (permission == PackageManager.PERMISSION_GRANTED) {
                grantedCount++;
            }
        }
        // Goes on only when every requested permission was granted; an empty result array means
        // the request was cancelled.
        if (permissions.length > 0 && grantedCount == permissions.length) {
            switch (requestCode) {
                case REQUEST_CAPTURE_PERMISSIONS:
                    VideoRecorderActivity.start(
                            this);
                    break;
                case REQUEST_IMPORT_PERMISSIONS:
                    VideoPickerActivity.start(this);
                    break;

            }
        }
    }


    /**
     * Acts only while settings polling is live: once both permissions are granted it stops polling
     * and starts this activity again with CLEAR_TOP and NEW_TASK, bringing the user back from the
     * settings page.
     */
    void restartIfPermissionsGranted() throws Exception {
        int storagePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (storagePermission == PackageManager.PERMISSION_GRANTED && cameraPermission == PackageManager.PERMISSION_GRANTED
                && settingsTimer != null && !settingsTimer.isDisposed()) {
            settingsTimer.dispose();
            settingsTimer = null;
            final Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClass(getApplicationContext(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            ActivityLauncher.startActivity(this, intent);
        }
    }

    @Override
    public void onVideoReady() {
        // Readiness is ignored unless the activity is resumed, so a video prepared while paused
        // does not start playing off screen.
        if (getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {
            videoView.start();
        }
    }
}
