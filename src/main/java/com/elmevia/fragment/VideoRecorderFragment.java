/*
 * Records the camera while a reference video plays, then merges the two into one result clip.
 * ExoPlayer shows the reference video full screen, and CameraManager feeds a small camera preview.
 * A tap on the progress ring starts a RecordCountdown, and when it finishes MediaRecorder captures
 * the camera while the video plays from the start at the chosen speed. Recording ends after the
 * progress ring's remaining time or when playback ends; FFmpegManager then merges the recorded
 * file with the source video, and ResultActivity opens on success. The fields recording, merging,
 * merged and mergeDisposable are shared between the click handler, the player listener and the
 * lifecycle methods, and applyRecordState and applyPlayerState are always called as a pair for the
 * same RecordState.
 */
package com.elmevia.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.video.VideoSize;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.elmevia.activity.ResultActivity;
import com.elmevia.report.event.RecorderEvent;
import com.elmevia.baselib.common.AppContext;
import com.elmevia.baselib.ffmpeg.FFmpegCallback;
import com.elmevia.baselib.ffmpeg.FFmpegManager;
import com.elmevia.baselib.util.DisplayUtil;
import com.elmevia.baselib.util.Logger;
import com.elmevia.baselib.util.MediaFileUtil;
import com.elmevia.baselib.util.VersionUtil;
import com.elmevia.camera.CameraCallback;
import com.elmevia.camera.CameraCircleProgressBarView;
import com.elmevia.camera.CameraManager;
import com.elmevia.camera.CameraTexturePreview;
import com.elmevia.camera.CountdownListener;
import com.elmevia.camera.ProgressController;
import com.elmevia.camera.RecordCountdown;
import com.elmevia.oagiq.R;
import com.elmevia.video.view.VideoPlayerTextureView;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("deprecation")
public class VideoRecorderFragment extends Fragment implements View.OnClickListener {
  private View rootView;
  VideoPlayerTextureView videoView;
  ExoPlayer player;

  /**
   * Saved by releasePlayer and restored by the next onVideoSizeChanged, so a re-created player
   * resumes where the old one stopped; both start at zero.
   */
  int currentWindow;
  long currentPosition;
  CameraManager cameraManager;
  CameraTexturePreview cameraPreview;
  /**
   * Created anew by prepareRecorder for each recording and set back to null by releaseRecorder, so
   * null means no recorder holds the camera.
   */
  MediaRecorder mediaRecorder;
  /**
   * Wraps the camera preview texture for MediaRecorder; releaseRecorder releases it together with
   * the recorder.
   */
  private Surface previewSurface;
  /**
   * Non-null while a delayed stop is pending after a tap during recording, so further taps
   * schedule nothing; onPause disposes it and sets it to null.
   */
  Disposable mergeDisposable;

  TextView countdownText;
  private CameraCircleProgressBarView recordingProgressBar;
  private ProgressController progressController;
  private ImageButton recordCenterButton;
  private ImageButton rotateButton;
  private TextView recordButtonText;
  private View playSpeedLayout;
  private TextView speedEpicView;
  private TextView speedSlowView;
  private TextView speedNormalView;
  private LinearLayout loadingLayout;
  private ProgressBar resultLoadingProgress;
  private RelativeLayout recordingLayout;
  private RotateAnimation loadingAnimation;
  private ImageView backButton;

  /**
   * The countdown leads into recording: onStart, onFinish and onCancel switch both player and UI,
   * and onFinish also starts the recorder.
   */
  private RecordCountdown recordTimer =
      new RecordCountdown(getContext(), new CountdownListener() {

        @Override
        public final void onStart(long millisInFuture) {
          if (countdownText != null) {
            // Integer division truncates, so 3000 ms shows "3" and 2999 ms shows "2".
            countdownText.setText(Long.toString(millisInFuture / 1000));
            applyPlayerState(RecordState.COUNTDOWN);
            applyRecordState(RecordState.COUNTDOWN);
          }
        }

        @Override
        public final void onTick(long millisUntilFinished) {
          // Only updates while the countdown text is shown, which is the COUNTDOWN state set by
          // onStart.
          if (countdownText != null && countdownText.getVisibility() == View.VISIBLE) {
            countdownText.setText(Long.toString(millisUntilFinished / 1000));
          }
        }

        @Override
        public final void onFinish() {
          applyPlayerState(RecordState.RECORDING);
          applyRecordState(RecordState.RECORDING);
          // Countdown is over: set up the recorder and start capturing
          Completable.complete().observeOn(Schedulers.io()).subscribe(() -> {
            if (prepareRecorder()) {
              mediaRecorder.start();
            }
          });
        }

        @Override
        public final void onCancel() {
          applyPlayerState(RecordState.IDLE);
          applyRecordState(RecordState.IDLE);
        }
      }
      );

  /**
   * Replaced with the slow speed by onCreateView before the user sees any button, so the normal
   * default only holds before the view exists.
   */
  private PlaybackSpeed playbackSpeed = PlaybackSpeed.PLAYBACK_SPEED_NORMAL;
  /**
   * Empty or null means the bundled sample video; every reader goes through TextUtils.isEmpty,
   * which treats both the same way.
   */
  String videoUri = "";
  /**
   * Replaced with the real display size at the end of onCreateView; all aspect-ratio arithmetic
   * divides by its y, so it must be filled before any video size or rotate event.
   */
  Point screenSize = new Point();
  /**
   * Set by startRecording and cleared only by stopRecording(false); a forced stop leaves it true.
   */
  boolean recording = false;
  private boolean rotated = false;
  /**
   * Set when a merge is handed to FFmpegManager and cleared only on merge error, so a second
   * trigger cannot start a second merge.
   */
  boolean merging = false;
  /**
   * Set on merge success so onStop does not cancel a merge that has already finished.
   */
  boolean merged = false;
  private int recordState = RecordState.NONE;
  private int previousState = RecordState.NONE;

  FFmpegManager ffmpegMerger;

  static float ratioOne = 1f, ratioHalf = 0.5f, ratioLow = 0.3f;
  /**
   * Upper bound in frames per second for the recorder; prepareRecorder caps the camera's fps range
   * to it before deriving the bit rate.
   */
  private static int maxFrameRate = 30;

  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);

    Bundle args = getArguments();
    if (args != null) {
      // The value may be missing, which leaves videoUri null; later code treats null like empty
      // and falls back to the sample video.
      videoUri = args.getString("video_redorder_launch_uri");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Enabled here and disabled in onDestroy, so the shared manager is active only while this
    // fragment exists.
    cameraManager = CameraManager.getInstance();
    cameraManager.setEnabled(true);
    rootView = inflater.inflate(R.layout.fragment_video_recorder, container, false);

        videoView = rootView.findViewById(R.id.video_view);
        cameraPreview = rootView.findViewById(R.id.camera_texture_preview);
        // The camera is opened only once the preview texture exists, because startPreview needs
        // its SurfaceTexture; when the texture is destroyed the preview is stopped and the camera
        // released.
        cameraPreview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
      @Override
      public final void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        CameraManager.getInstance().setCameraCallback(new CameraCallback() {
          @Override
          public final void onOpened(boolean hasCamera) {
            if (!hasCamera) {
              Logger.error("Failed to open camera!!!");
            }
            if (cameraManager != null) {
              // Chooses the tier by an exact double comparison: a 1080x1920 screen gives 0.5625
              // and tier 1, while 1080x2340 gives about 0.4615 and tier 2.
              int ratioType = screenSize.x / (double) screenSize.y == 0.5625 ?
                  1 : 2;
              cameraManager.startPreview(cameraPreview.getSurfaceTexture(),
                  CameraManager.tierWidth(ratioType),
                  CameraManager.tierHeight(ratioType),
                  null
              );
            }
          }

          @Override
          public final void onPreviewStarted(int width, int height) {

            if (cameraPreview != null) {
              CameraTexturePreview preview = cameraPreview;
              ViewGroup.LayoutParams previewLayoutParams = preview.getLayoutParams();
              // Keeps the view's width fixed from resources and derives the height from the
              // preview size: width 300 px with a 1280x720 preview gives 300 / (720 / 1280.0) =
              // 533 px.
              previewLayoutParams.width = preview.getResources()
                  .getDimensionPixelSize(R.dimen.camera_preview_width);
              previewLayoutParams.height = (int) (previewLayoutParams.width / (height /
                  (double) width));
              preview.setLayoutParams(previewLayoutParams);
            }
          }

          @Override
          public final void onError(int error) {
            Logger.error("camera onError " + error);
          }
        });
        CameraManager.getInstance().open(false);
      }

      @Override
      public final void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
      }

      @Override
      public final boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (cameraManager != null) {
          cameraManager.stopPreview();
          cameraManager.release();
        }
        // Returning true lets the TextureView release the SurfaceTexture itself once the camera
        // has stopped using it.
        return true;
      }

      @Override
      public final void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
      }
    });
    countdownText = rootView.findViewById(R.id.timer_countdown_text);

    View spaceBottom = rootView.findViewById(R.id.space_bottom);

    // One-shot listener: it removes itself on the first pre-draw, and only in ROTATION_0 does it
    // grow the bottom spacer to the navigation bar height so the controls sit above it.
    spaceBottom.getViewTreeObserver()
        .addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
          @Override
          public boolean onPreDraw() {
            spaceBottom.getViewTreeObserver().removeOnPreDrawListener(this);
            RelativeLayout.LayoutParams params;
            switch (getActivity().getWindowManager().getDefaultDisplay().getRotation()) {
              default:
                break;
              case Surface.ROTATION_0:
                params = (RelativeLayout.LayoutParams) spaceBottom.getLayoutParams();
                params.height = DisplayUtil.getNavigationBarSize(getActivity()).y;
                break;
            }
            return true;
          }
        });

    loadingLayout = rootView.findViewById(R.id.loading_layout);
    resultLoadingProgress = rootView.findViewById(R.id.result_loading_progress);
    // Spins the loading icon around its own center, one turn per 1.5 s, endlessly until
    // showLoading(false) or onPause clears it.
    loadingAnimation =
        new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
            0.5f
        );
    loadingAnimation.setInterpolator(new LinearInterpolator());
    loadingAnimation.setDuration(1500L);
    loadingAnimation.setRepeatCount(Animation.INFINITE);

    recordingLayout = rootView.findViewById(R.id.recording_layout);
    recordingProgressBar = recordingLayout.findViewById(R.id.recording_progress_bar);
    rotateButton = recordingLayout.findViewById(R.id.rotate_btn);
    recordButtonText = recordingLayout.findViewById(R.id.record_btn_text);
    recordCenterButton = recordingLayout.findViewById(R.id.record_btn_center);
    playSpeedLayout = recordingLayout.findViewById(R.id.play_speed_layout);
    speedEpicView = recordingLayout.findViewById(R.id.speed_epic);
    speedSlowView = recordingLayout.findViewById(R.id.speed_slow);
    speedNormalView = recordingLayout.findViewById(R.id.speed_normal);

    // The progress ring itself is the record button; its clicks are handled in onClick.
    recordingProgressBar.setOnClickListener(this);
    rotateButton.setOnClickListener(this);
    speedEpicView.setOnClickListener(this);
    speedSlowView.setOnClickListener(this);
    speedNormalView.setOnClickListener(this);

    // The controller and the ring are linked both ways: the ring gets the controller, and the
    // controller drives the ring's progress while recording.
    progressController = new ProgressController();
    recordingProgressBar.setController(progressController);
    progressController.attach(recordingProgressBar);

    backButton = rootView.findViewById(R.id.back_btn);
    backButton.setOnClickListener(this);

    View titleLayout = rootView.findViewById(R.id.title_layout);
    // Also one-shot: it pushes the title bar below the status bar once, before the first draw.
    titleLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            titleLayout.getViewTreeObserver().removeOnPreDrawListener(this);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleLayout.getLayoutParams();
            params.topMargin = DisplayUtil.getStatusBarHeight(getActivity());
            return true;
        }
    });


    // restartPlayer is false because the player does not exist yet; initPlayer later calls
    // applyPlaybackSpeed to pick up this speed.
    setPlaybackSpeed(PlaybackSpeed.PLAYBACK_SPEED_SLOW, false);
    applyRecordState(RecordState.IDLE);
    // Taken after the views are set up but before any player callback can read it.
    screenSize = DisplayUtil.getScreenSize(getContext());
    return rootView;
  }

  @Override
  public void onStart() {
    super.onStart();
    // The player is created in onStart and released in onStop when Util.SDK_INT > 23, and otherwise in
    // onResume and onPause. Keep each pair matched so the player is never created twice or leaked.
    if (Util.SDK_INT > Build.VERSION_CODES.M) {
      initPlayer();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // The null check skips creating a second player when one survived from an earlier resume.
    if (Util.SDK_INT <= Build.VERSION_CODES.M && player == null) {
      initPlayer();
    }

    // Every resume returns the UI and the looping preview to IDLE; applyPlayerState does nothing
    // while the player is null.
    applyRecordState(RecordState.IDLE);
    applyPlayerState(RecordState.IDLE);
  }

  @Override
  public void onPause() {
    super.onPause();

    if (resultLoadingProgress != null) resultLoadingProgress.clearAnimation();

    // Stops a countdown left running so it cannot start the recorder while the fragment is paused.
    if (recordTimer != null && recordTimer.isRunning()) {
      recordTimer.cancel();
    }
    if (Util.SDK_INT <= Build.VERSION_CODES.M) {
      releasePlayer();
    }

    // Disposing cancels a pending delayed stop and merge; setting the field to null lets a later
    // tap schedule a new one.
    if (mergeDisposable != null && !mergeDisposable.isDisposed()) {
      mergeDisposable.dispose();
      mergeDisposable = null;
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    if (Util.SDK_INT > Build.VERSION_CODES.M) {
      releasePlayer();
    }

    // Read before stopRecording(false) clears the flag, because the activity is closed below only
    // if recording was interrupted.
    boolean isRecording = recording;
    if (recording) {
      stopRecording(false);
    }

    // Cancels a merge still in progress; after success merged is true and the result is left
    // alone.
    if (null != ffmpegMerger && !merged)
      ffmpegMerger.cancel();

    if (isRecording) {
      // An interrupted recording is not resumed: the screen closes instead.
      getActivity().finish();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Clearing the callback keeps a late merge result from reaching this destroyed fragment.
    if (ffmpegMerger != null) {
      ffmpegMerger.clearCallback();
      ffmpegMerger = null;
    }

    if (null != progressController) {
      progressController.stop();
      // The controller is stopped before it is released so no further progress updates reach the
      // ring.
      progressController.release();
    }

    cameraManager.setEnabled(false);
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
        case R.id.back_btn:
            final RecorderEvent backEvent = new RecorderEvent();
            backEvent.action = 2;
            backEvent.report();
            getActivity().onBackPressed();
            break;
      case R.id.recording_progress_bar:
      final RecorderEvent recordEvent = new RecorderEvent();
      recordEvent.action = 11;
      recordEvent.report();

        // A tap has three outcomes: cancel a running countdown, schedule the end of a running
        // recording, or start a new countdown.
        if (recordTimer.isRunning()) {
          recordTimer.cancel();
          applyRecordState(RecordState.IDLE);
          recording = false;
        } else {
          if (recording) {
            if (mergeDisposable == null) {
              // The stop is delayed by the ring's remaining time, so a tap does not cut the clip
              // short: 4200 ms left waits 4.2 s, and a negative value fires at once.
              mergeDisposable =
                  Completable.timer(
                      progressController.getRemainingTime() >= 0 ? progressController.getRemainingTime() : 0L,
                      TimeUnit.MILLISECONDS
                  ).observeOn(AndroidSchedulers.mainThread()).subscribe(() -> {
                    // The recorder is stopped first so its file is complete before the preview
                    // stops and mergeVideos reads that file.
                    stopRecording(false);
                    if (null != cameraManager) {
                      cameraManager.stopPreview();
                    }
                    mergeVideos();
                  });
            }
          } else {
            startRecording();
          }
        }
        break;
      case R.id.rotate_btn:
        if (videoView != null) {
          // Uses the video's original size, so repeated rotations don't compound earlier scaling.
          float videoRatio =
              videoView.getOriginalWidth() / (float) videoView.getOriginalHeight();
          float screenRatio = screenSize.x / (float) screenSize.y;
          if (!rotated) {
            int width;
            int height;
            // Before rotating, the sizes are computed and then passed swapped with 270 degrees: a
            // 720x1280 video on a 1080x1920 screen gives width 1080, height 607, and
            // setDisplaySize(607, 1080, 270).
            if (videoRatio < 1.0F) {
              width = screenSize.x;
              height = (int) (width * videoRatio);
            } else {
              height = screenSize.y;
              width = (int) (height / videoRatio);
            }
            videoView.setDisplaySize(height, width, 270);
          } else {
            int width;
            int height;
            // Rotating back fits the video inside the screen as onVideoSizeChanged does: a
            // 1280x720 video on 1080x1920 gives 1080x607.
            if (videoRatio > screenRatio) {
              width = screenSize.x;
              height = (int) (width / videoRatio);
            } else {
              height = screenSize.y;
              width = (int) (height * videoRatio);
            }
            videoView.setDisplaySize(width, height, 0);
          }
          // Toggles on every tap, so taps alternate between the two branches.
          rotated = !rotated;
        }
        break;
      case R.id.speed_epic:
        setPlaybackSpeed(PlaybackSpeed.PLAYBACK_SPEED_EPIC, true);
        break;
      case R.id.speed_normal:
        setPlaybackSpeed(PlaybackSpeed.PLAYBACK_SPEED_NORMAL, true);
        break;
      case R.id.speed_slow:
        setPlaybackSpeed(PlaybackSpeed.PLAYBACK_SPEED_SLOW, true);
        break;
        default:
            break;
    }
  }

  static final void noOp() {
  }

  /**
   * synchronized with stopRecording so the flag and recorder are not changed by two threads at
   * once; only the countdown starts here, and the recorder starts in its onFinish.
   */
  private synchronized void startRecording() {
    if (!recording) {
      recording = true;
      AudioManager audioManager =
          (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
      // ADJUST_UNMUTE exists only from API 23, so older devices use setStreamMute to unmute the
      // music stream instead.
      if (VersionUtil.isAtLeast(Build.VERSION_CODES.M)) {
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
      } else {
        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
      }
      recordTimer.start();
    }
  }

  /**
   * force stops and releases the recorder without clearing recording; the non-forced path clears
   * the flag first.
   */
  private synchronized void stopRecording(boolean force) {
    if (recording || force) {
      if (!force) {
        recording = false;
      }

      if (mediaRecorder != null) {
        try {
          // MediaRecorder.stop throws a RuntimeException when no valid data was captured, as after
          // a very short recording; it is logged and the recorder is still released.
          mediaRecorder.stop();
        } catch (RuntimeException e) {
          Crashlytics.logException(e);
        }
        releaseRecorder();
      }
    }
  }

  /**
   * Handles IDLE, COUNTDOWN, RECORDING and MERGING; any other value changes nothing. The ring is
   * thin and plain pink when idle, thick with a dimmed background during the countdown with its
   * progress hidden by alpha 0, and shows progress at full alpha while recording.
   */
  private void applyRecordState(int state) {
    if (state == RecordState.IDLE) {
        countdownText.setVisibility(View.GONE);
        recordingLayout.setVisibility(View.VISIBLE);

        cameraPreview.setVisibility(View.VISIBLE);
        recordingProgressBar.setFillColor(
            ResourcesCompat.getColor(getResources(), android.R.color.transparent, null), 0);
        recordingProgressBar.setBackgroundColors(
            ResourcesCompat.getColor(getResources(), R.color.btn_pink, null), 255);
        recordingProgressBar.setProgressColors(
            ResourcesCompat.getColor(getResources(), R.color.btn_pink, null), 255);
        recordingProgressBar.setProgressBarWidth(DisplayUtil.dpToPx(2.0f));
        recordingProgressBar.setBackgroundProgressBarWidth(DisplayUtil.dpToPx(2.0f));
        recordCenterButton.setSelected(false);
        // Stopping the controller freezes the ring, so a cancelled countdown or recording leaves
        // no running progress.
        progressController.stop();

        playSpeedLayout.setVisibility(View.VISIBLE);
        recordButtonText.setVisibility(View.VISIBLE);
        showLoading(false);
    } else if (state == RecordState.COUNTDOWN) {
        countdownText.setVisibility(View.VISIBLE);
        cameraPreview.setVisibility(View.VISIBLE);
        recordingLayout.setVisibility(View.VISIBLE);
        recordingProgressBar.setFillColor(
            ResourcesCompat.getColor(getResources(), android.R.color.transparent, null), 0);
        recordingProgressBar.setBackgroundColors(
            ResourcesCompat.getColor(getResources(), R.color.black_50, null), 128);
        recordingProgressBar.setProgressColors(
            ResourcesCompat.getColor(getResources(), R.color.btn_pink, null), 0);
        recordingProgressBar.setProgressBarWidth(DisplayUtil.dpToPx(6.22f));
        recordingProgressBar.setBackgroundProgressBarWidth(DisplayUtil.dpToPx(6.22f));
        recordCenterButton.setSelected(true);
        progressController.stop();

        playSpeedLayout.setVisibility(View.INVISIBLE);
        recordButtonText.setVisibility(View.INVISIBLE);
        showLoading(false);
    } else if (state == RecordState.RECORDING) {
        countdownText.setVisibility(View.GONE);
        cameraPreview.setVisibility(View.VISIBLE);
        recordingLayout.setVisibility(View.VISIBLE);
        recordingProgressBar.setFillColor(
            ResourcesCompat.getColor(getResources(), android.R.color.transparent, null), 0);
        recordingProgressBar.setBackgroundColors(
            ResourcesCompat.getColor(getResources(), R.color.black_50, null), 128);
        recordingProgressBar.setProgressColors(
            ResourcesCompat.getColor(getResources(), R.color.btn_pink, null), 255);
        recordingProgressBar.setProgressBarWidth(DisplayUtil.dpToPx(6.22f));
        recordingProgressBar.setBackgroundProgressBarWidth(DisplayUtil.dpToPx(6.22f));
        recordCenterButton.setSelected(true);
        recordingProgressBar.setDrawCircle(100);
        File videoFile;
        // A null or empty URI means the bundled sample video, as in initPlayer.
        if (TextUtils.isEmpty(videoUri)) {
          MediaFileUtil.prepareSampleVideo(getContext());
          videoFile = MediaFileUtil.getSampleVideoFile(getContext());
        } else {
          videoFile = new File(Uri.parse(videoUri).getPath());
        }
        // Recording time is the source duration divided by the playback rate, because the video
        // plays at that rate: a 15000 ms video at rate 0.5 gives 30000 ms.
        final long milliSecondVideoLength =
            (long) (MediaFileUtil.getDuration(getContext(), videoFile) /
                playbackSpeed.getRate());
        progressController.setDuration(milliSecondVideoLength);
        // reset before start so each recording begins at zero progress and uses the new duration.
        progressController.reset();
        progressController.start();

        playSpeedLayout.setVisibility(View.INVISIBLE);
        recordButtonText.setVisibility(View.INVISIBLE);
        showLoading(false);
    } else if (state == RecordState.MERGING) {
        countdownText.setVisibility(View.GONE);
        // During the merge the camera and record controls are hidden and only the spinner is
        // shown.
        cameraPreview.setVisibility(View.INVISIBLE);
        recordingLayout.setVisibility(View.INVISIBLE);
        showLoading(true);
    }
  }

  /**
   * Does nothing without a player. IDLE loops the video from the start as a preview, COUNTDOWN
   * pauses it at zero, RECORDING plays it, and MERGING pauses it.
   */
  private void applyPlayerState(int state) {
    if (player == null) {
      return;
    }

    if (state == RecordState.IDLE) {
        // Paused before the seek and resumed after it, so looping restarts from zero.
        player.setPlayWhenReady(false);
        player.seekTo(0L);
        player.setRepeatMode(Player.REPEAT_MODE_ONE);
        player.setPlayWhenReady(true);
    } else if (state == RecordState.COUNTDOWN) {
        player.setPlayWhenReady(false);
        // Looping is turned off so the end of the video raises STATE_ENDED, which ends recording,
        // instead of restarting.
        player.setRepeatMode(Player.REPEAT_MODE_OFF);
        player.seekTo(0L);
    } else if (state == RecordState.RECORDING) {
        player.setPlayWhenReady(true);
    } else if (state == RecordState.MERGING) {
        player.setPlayWhenReady(false);
    }
  }

  private void showLoading(boolean loading) {
    if (loading) {
      loadingLayout.setVisibility(View.VISIBLE);
      resultLoadingProgress.startAnimation(loadingAnimation);
    } else {
      resultLoadingProgress.clearAnimation();
      loadingLayout.setVisibility(View.GONE);
    }
  }

  /**
   * restartPlayer = true also resets the player to IDLE so the preview restarts at the new speed.
   */
  private void setPlaybackSpeed(PlaybackSpeed speed, boolean restartPlayer) {
    playbackSpeed = speed;

    // All three are cleared first so exactly one speed label stays selected.
    speedEpicView.setSelected(false);
    speedSlowView.setSelected(false);
    speedNormalView.setSelected(false);

    switch (speed) {
      case PLAYBACK_SPEED_EPIC:
        speedEpicView.setSelected(true);
        break;
      case PLAYBACK_SPEED_SLOW:
        speedSlowView.setSelected(true);
        break;
      case PLAYBACK_SPEED_NORMAL:
        speedNormalView.setSelected(true);
        break;
    }

    applyPlaybackSpeed();

    if (restartPlayer) {
      applyPlayerState(RecordState.IDLE);
    }
  }

  /**
   * The player is built only once, but each call sets the media source again and prepares it.
   */
  private void initPlayer() {
    if (player == null) {
      player =
          new ExoPlayer.Builder(getActivity(),
              new DefaultRenderersFactory(getActivity())).setTrackSelector(
              new DefaultTrackSelector(getActivity())).setLoadControl(
              new DefaultLoadControl()
          ).build();

      if (videoView != null) {
        // The texture view is attached only if it already exists; the player renders nowhere
        // otherwise.
        player.setVideoTextureView(videoView);
      }

      applyPlaybackSpeed();

      player.addListener(new Player.Listener() {
        @Override
        public final void onVideoSizeChanged(VideoSize videoSize) {
          int width = videoSize.width, height = videoSize.height;
          // Reports with a zero side are ignored, which also avoids dividing by zero.
          if (width != 0 && height != 0) {
            float videoRatio = width / (float) height;
            float screenRatio = screenSize.x / (float) screenSize.y;
            if (videoView != null) {
              int wantedWidth;
              int wantedHeight;
              ViewGroup.LayoutParams playerLayoutParam = videoView.getLayoutParams();
              // The view fills the screen while the video is fitted inside: a 1280x720 video on
              // 1080x1920 has ratio 1.78 > 0.56, giving 1080x607.
              playerLayoutParam.width = screenSize.x;
              playerLayoutParam.height = screenSize.y;
              if (videoRatio > screenRatio) {
                wantedWidth = screenSize.x;
                wantedHeight = (int) (wantedWidth / videoRatio);
              } else {
                wantedHeight = screenSize.y;
                wantedWidth = (int) (wantedHeight * videoRatio);
              }
              videoView.setLayoutParams(playerLayoutParam);
              videoView.setVideoSize(width, height);
              videoView.setDisplaySize(wantedWidth, wantedHeight, 0);
            }
            if (player != null) {
              // Restores the position saved by releasePlayer; for a new fragment both values are
              // zero.
              player.seekTo(currentWindow, currentPosition);
            }
          }
        }
      });

      player.addListener(new Player.Listener() {
        @Override
        public final void onPlaybackStateChanged(int playbackState) {
          switch (playbackState) {
            default:
              break;
            case Player.STATE_ENDED:
              // When playback ends while still recording, the recorder stops with force and the
              // merge starts at once.
              if (recording) {
                stopRecording(true);
                mergeVideos();
              }
              break;
          }
        }

        @Override
        public final void onPlayerError(PlaybackException exoPlaybackException) {
          Logger.error("onPlayerError " + exoPlaybackException);
        }

        @Override
        public final void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
          // Exact float comparison against the three speed rates; a mismatch is only logged and
          // the speed is kept.
          if (playbackParameters.speed != PlaybackSpeed.PLAYBACK_SPEED_NORMAL.getRate() &&
              playbackParameters.speed != PlaybackSpeed.PLAYBACK_SPEED_SLOW.getRate() &&
              playbackParameters.speed != PlaybackSpeed.PLAYBACK_SPEED_EPIC.getRate()) {
            Logger.error("onPlaybackParametersChanged got an unexceptional change!");
          }
        }
      });
    }

    MediaSource source = null;
    // An empty URI plays the bundled asset, a file URI reads through FileDataSource, and an http
    // URI loads through DefaultHttpDataSource.
    Uri videoUriParse = TextUtils.isEmpty(videoUri) ? null : Uri.parse(videoUri);
    if (videoUriParse == null) {
      source = new ProgressiveMediaSource.Factory(
          new DefaultDataSource.Factory(getActivity())).createMediaSource(MediaItem.fromUri(
          Uri.parse
              ("asset:///sample.mp4")));
    } else if ("file".equals(videoUriParse.getScheme())) {
      source = new ProgressiveMediaSource.Factory(new FileDataSource.Factory()).createMediaSource(MediaItem.fromUri(videoUriParse));
    } else if ("http".equals(videoUriParse.getScheme())) {
      source = new ProgressiveMediaSource.Factory(new DefaultHttpDataSource.Factory().setUserAgent("tiptap")).createMediaSource(MediaItem.fromUri(videoUriParse));
    }

    // true resets the player to the new source's default position before prepare.
    player.setMediaSource(source, true);
    player.prepare();
  }

  private void releasePlayer() {
    if (player != null) {
      // Position and item index are read before release because the released player cannot be
      // queried.
      currentPosition = player.getCurrentPosition();
      currentWindow = player.getCurrentMediaItemIndex();
      player.release();
      player = null;
    }
  }

  private void applyPlaybackSpeed() {
    if (player != null) {
      // Only the speed changes; the current pitch is carried over.
      PlaybackParameters currentParameters = player.getPlaybackParameters();
      PlaybackParameters speedParameters =
          new PlaybackParameters(
              playbackSpeed.getRate(),
              currentParameters.pitch
          );
      player.setPlaybackParameters(speedParameters);
    }
  }

  final boolean prepareRecorder() {
    // MediaRecorder needs its setters in this order: camera, sources, output format, size and
    // encoder, output file, then prepare; a different order throws IllegalStateException.
    mediaRecorder = new MediaRecorder();

    final Camera.Parameters parameters = cameraManager.getParameters();

    // The camera must be unlocked before MediaRecorder can use it; releaseRecorder locks it again.
    cameraManager.getCamera().unlock();
    mediaRecorder.setCamera(cameraManager.getCamera());

    mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
    mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

    List<Camera.Size> supportedVideoSizes = parameters.getSupportedVideoSizes();

    if (supportedVideoSizes == null) {
      supportedVideoSizes = parameters.getSupportedPreviewSizes();
    }

    // The recording size is picked by CameraManager from the current preview size.
    Camera.Size optimalSize =
        cameraManager.chooseVideoSize(getContext(), parameters.getPreviewSize().width,
            parameters.getPreviewSize().height
        );

    mediaRecorder.setVideoSize(optimalSize.width, optimalSize.height);
    mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

    List<int[]> fps = parameters.getSupportedPreviewFpsRange();
    // Takes the last fps range in the list, whose values are in frames per second times 1000.
    int profile[] = fps.get(fps.size() - 1);
    if (((profile[1] / 1000) > maxFrameRate)) {
      profile[1] = maxFrameRate * 1000;
    }
    // Bit rate from the capped frame rate and the video size
    int bitRate = (profile[1] / 1000) *
        optimalSize.width * optimalSize.height;
    mediaRecorder.setVideoEncodingBitRate(bitRate);

    // The same record file is read by mergeVideos and deleted on merge error.
    File destinationMedia =
        MediaFileUtil.getRecordFile(getContext());
    if (destinationMedia != null) {
      mediaRecorder.setOutputFile(destinationMedia.getAbsolutePath());
    }

    previewSurface = new Surface(cameraPreview.getSurfaceTexture());
    mediaRecorder.setPreviewDisplay(previewSurface);

    if (mediaRecorder != null) {
      if (cameraManager != null) {
        // Writes the sensor orientation into the output file's metadata so players rotate the
        // clip.
        mediaRecorder.setOrientationHint(cameraManager.getSensorOrientation());
      }
    }

    boolean result = true;

    try {
      // If prepare fails, the recorder is released and false is returned, so the caller never
      // calls start on it.
      mediaRecorder.prepare();
    } catch (IllegalStateException e) {
      Logger.error("IllegalStateException preparing MediaRecorder: " + e.getMessage());
      releaseRecorder();
      result = false;
    } catch (IOException e) {
      Logger.error("IOException preparing MediaRecorder: " + e.getMessage());
      releaseRecorder();
      result = false;
    }

    return result;
  }

  private void releaseRecorder() {
    if (mediaRecorder != null) {
      // reset before release, then the preview surface is released and the camera is locked again
      // for CameraManager's own use.
      mediaRecorder.reset();
      mediaRecorder.release();
      mediaRecorder = null;
      if (previewSurface != null) {
        previewSurface.release();
      }
      if (cameraManager != null && cameraManager.getCamera() != null) {
        cameraManager.getCamera().lock();
      }
    }
  }

  private void showResult(String outputPath) {
    if (getActivity() != null) {
      // Passes the source path, or null for the sample video, along with the merge output, then
      // closes this screen so back does not return to it.
      String launchPath = TextUtils.isEmpty(videoUri) ? null : Uri.parse(videoUri).getPath();
      ResultActivity.start(AppContext.getContext(), outputPath, launchPath);
      getActivity().finish();
    }
  }

  /**
   * Receives the FFmpegManager merge result: success opens the result screen, failure removes the
   * recording and closes the screen.
   */
  FFmpegCallback mergeListener = new FFmpegCallback() {
    @Override
    public void onStart() {
      Logger.info("FFmpeg onStart");
    }

    @Override
    public void onComplete(String outputPath) {
      Logger.info("FFmpeg onComplete, path:" + outputPath);

      final RecorderEvent mergedEvent = new RecorderEvent();
      mergedEvent.action = 12;
      mergedEvent.report();
      // Set before the result task so an onStop during it does not cancel the finished merge.
      merged = true;

      // showResult runs only after MergedVideoTask completes, and that task is subscribed on the
      // computation scheduler.
      Completable.create(new MergedVideoTask(outputPath))
          .subscribeOn(Schedulers.computation()).subscribe(() -> showResult(outputPath));
    }

    @Override
    public void onError(String message) {
      Logger.info("FFmpeg onError, error:" + message);

      final RecorderEvent mergeErrorEvent = new RecorderEvent();
      mergeErrorEvent.action = 13;
      mergeErrorEvent.report();

      Crashlytics.log(message);

      // The incomplete recording is deleted so a later merge cannot pick it up.
      File file = MediaFileUtil.getRecordFile(getContext());
      if (file.exists()) {
        file.delete();
      }
      applyPlayerState(RecordState.IDLE);
      applyRecordState(RecordState.IDLE);
      // Cleared so the guard in mergeVideos allows a new merge.
      merging = false;
      if (null != ffmpegMerger) {
        ffmpegMerger.clearCallback();
      }
      Toast.makeText(getContext(), R.string.toast_save_fail, Toast.LENGTH_SHORT).show();
      Activity activity = getActivity();
      if (null != activity) {
        activity.finish();
      }
    }
  };

  final void mergeVideos() {
    // Two triggers can call this: the delayed stop and the end of playback. Both guards make sure
    // only one merge runs.
    if (merging) {
      Logger.info("avoid duplicate merge");
      return;
    }
    // The manager is created on first use and kept, so isExecuting sees a merge that is still
    // running.
    if (ffmpegMerger == null) {
      ffmpegMerger = new FFmpegManager();
    }
    if (ffmpegMerger.isExecuting()) {
      Logger.info("avoid merge with service running");
      return;
    }
    // Player and UI switch to MERGING before the merge starts so neither the preview nor the
    // controls stay active.
    applyPlayerState(RecordState.MERGING);
    applyRecordState(RecordState.MERGING);
    File userDir = getContext().getFilesDir();
    File inputVideo;
    // The input is resolved the same way as for the progress duration, so the merged video matches
    // what was played.
    if (TextUtils.isEmpty(videoUri)) {
      MediaFileUtil.prepareSampleVideo(getContext());
      inputVideo = MediaFileUtil.getSampleVideoFile(getContext());
    } else {
      inputVideo = new File(Uri.parse(videoUri).getPath());
    }
    if (userDir != null) {
      // merging is set only when a merge is actually handed off; without a files directory no
      // merge starts and the flag stays clear.
      merging = true;
      ffmpegMerger.merge(
          getContext(),
          MediaFileUtil.getRecordFile(getContext()).getAbsolutePath(),
          inputVideo.getAbsolutePath(),
          playbackSpeed.getRate(),
          0,
          mergeListener
      );
    }
  }
}
