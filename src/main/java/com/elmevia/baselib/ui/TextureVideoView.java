/*
 * Plays one video with MediaPlayer onto a TextureView and scales it to the view according to a
 * ScaleType. setDataSource resets the player, sets the source and prepares it synchronously. The
 * surface callback then computes the transform matrix, attaches a Surface to the player and
 * notifies the PlaybackListener if the data is set and prepared. start() plays only once the data
 * is set, the player is prepared and the surface exists; otherwise it records the request so
 * onPrepared can start later. The flags dataSet, prepared, playRequested and surfaceAvailable,
 * together with playbackState, decide whether each call reaches the player.
 */
package com.elmevia.baselib.ui;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

public class TextureVideoView extends TextureView implements TextureView.SurfaceTextureListener {
    private static final String TAG = TextureVideoView.class.getName();
    /**
     * Created in init; after release() it is null, and the next setDataSource builds a fresh
     * player through resetPlayer.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Wraps the current SurfaceTexture; it is released and cleared when that texture is destroyed.
     */
    private Surface surface;
    private PlaybackListener callback;
    /**
     * start() sets this even when playback cannot begin yet; pause() and resetPlayer clear it, and
     * onPrepared reads it to decide whether to start.
     */
    private boolean playRequested;
    private boolean surfaceAvailable;
    private boolean dataSet;
    private boolean prepared;
    private ScaleType scaleType;
    private float videoWidth;
    private float videoHeight;
    /**
     * Holds PlaybackState constants; start() uses it to choose between resuming in place and
     * restarting from the beginning.
     */
    private int playbackState;

    private PlaybackListener2 listener;

    public TextureVideoView(Context context) {
        super(context);
        init();
    }

    public TextureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TextureVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * resetPlayer creates the player, so later calls find it non-null; CENTER_CROP stays the
     * default until setScaleType is called.
     */
    private void init() {
        resetPlayer();

        setScaleType(ScaleType.CENTER_CROP);
        setSurfaceTextureListener(this);
    }

    /**
     * Only onSurfaceTextureAvailable reads this, so a change takes effect on the next available
     * surface, not on the current one.
     */
    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    /**
     * Reuses the existing player through reset() and clears the data-set, prepared and
     * play-requested flags. A new data source must be set before playback.
     */
    private void resetPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        } else {
            mediaPlayer.reset();
        }
        dataSet = false;
        prepared = false;
        playRequested = false;
        playbackState = PlaybackState.IDLE;
    }

    /**
     * A failed setDataSource leaves dataSet false, so start() does nothing; the IOException is
     * swallowed without notice.
     */
    public void setDataSource(String path) {
        resetPlayer();
        try {
            mediaPlayer.setDataSource(path);
            dataSet = true;
            prepareMediaPlayer();
        } catch (IOException e) {
        }
    }

    public void setDataSource(AssetFileDescriptor afd) {
        resetPlayer();
        try {
            // The descriptor's offset and length limit playback to that slice of the file, as for
            // a packed asset.
            long startOffset = afd.getStartOffset();
            long length = afd.getLength();
            mediaPlayer.setDataSource(afd.getFileDescriptor(), startOffset, length);
            dataSet = true;
            prepareMediaPlayer();
        } catch (IOException e) {
        }
    }

    /**
     * prepare() blocks until the player is ready, and then the prepared and completion listeners
     * are installed; any exception is swallowed. The completion listener sets COMPLETED, so the
     * next start() seeks back to 0.
     */
    private void prepareMediaPlayer() {
        try {
            mediaPlayer.prepare();
            mediaPlayer.setOnPreparedListener(new PreparedListener(this));
            mediaPlayer.setOnCompletionListener(mp -> playbackState = PlaybackState.COMPLETED);
        } catch (Exception e) {
        }
    }

    /**
     * Honours an earlier start() only if the surface is also available; otherwise playback waits
     * for another start().
     */
    final void onPrepared() {
        prepared = true;
        if (playRequested && surfaceAvailable) {
            start();
        }
    }

    /**
     * Each call sets playRequested even when it cannot play yet. From PAUSED it resumes in place,
     * from COMPLETED or STOPPED it seeks to 0 first, and from any other state except PLAYING it
     * starts directly; while PLAYING it does nothing.
     */
    public final void start() {
        if (dataSet) {
            playRequested = true;
            if (prepared && surfaceAvailable && playbackState != PlaybackState.PLAYING) {
                if (playbackState == PlaybackState.PAUSED) {
                    playbackState = PlaybackState.PLAYING;
                    mediaPlayer.start();
                } else if (playbackState == PlaybackState.COMPLETED || playbackState == PlaybackState.STOPPED) {
                    playbackState = PlaybackState.PLAYING;
                    mediaPlayer.seekTo(0);
                    mediaPlayer.start();
                } else {
                    playbackState = PlaybackState.PLAYING;
                    mediaPlayer.start();
                }
            }
        }
    }

    /**
     * Clears playRequested so onPrepared will not start a pending request, and pauses the player
     * only while it is actually playing. STOPPED and COMPLETED are kept, so the next start()
     * restarts from the beginning rather than resuming.
     */
    public final void pause() {
        playRequested = false;
        if (playbackState != PlaybackState.PAUSED && playbackState != PlaybackState.STOPPED && playbackState != PlaybackState.COMPLETED) {
            playbackState = PlaybackState.PAUSED;
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
    }

    public void setLooping(boolean looping) {
        mediaPlayer.setLooping(looping);
    }

    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    public void setListener(PlaybackListener2 listener) {
        this.listener = listener;
    }

    /**
     * The transform is computed only here, once per surface, because onSurfaceTextureSizeChanged
     * is empty.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        float centerX;
        float centerY;

        float viewWidth = getWidth();
        float viewHeight = getHeight();

        // Read from the player that setDataSource has already prepared.
        videoHeight = mediaPlayer.getVideoHeight();
        videoWidth = mediaPlayer.getVideoWidth();

        // TextureView stretches the frame to fill the view, so these factors undo that stretch.
        // For a 1080x1920 view and a 1920x1080 video only the last branch applies: scaleX =
        // (1920/1080)/(1080/1920) ≈ 3.16, which gives about 3413x1920, the video's 16:9 shape
        // cropped at the sides.
        float scaleX = 1.0f;
        float scaleY = 1.0f;
        if (videoWidth > viewWidth && videoHeight > viewHeight) {
            scaleX = videoWidth / viewWidth;
            scaleY = videoHeight / viewHeight;
        } else if (videoWidth < viewWidth && videoHeight < viewHeight) {
            scaleY = viewWidth / videoWidth;
            scaleX = viewHeight / videoHeight;
        } else if (viewWidth > videoWidth) {
            scaleY = (viewWidth / videoWidth) / (viewHeight / videoHeight);
        } else if (viewHeight > videoHeight) {
            scaleX = (viewHeight / videoHeight) / (viewWidth / videoWidth);
        }

        // Pivot points are truncated to whole pixels
        switch (scaleType) {
            case CENTER_CROP: {
                centerX = (int) (viewWidth / 2.0f);
                centerY = (int) (viewHeight / 2.0f);
                break;
            }
            // A pivot at the top-left corner keeps that corner fixed, so any crop or shrink
            // happens at the right and bottom.
            case TOP: {
                centerX = 0;
                centerY = 0;
                break;
            }
            // Replaces the earlier factors so the whole video fits. For a 1080x1920 view and a
            // 1920x1080 video, scaleXFinal is 0.5625 and scaleYFinal is about 1.778, so the ratio
            // is 0.5625, scaleX is 1 and scaleY is about 0.316, which shows the video centred at
            // 1080x607.5.
            case CENTER_INSIDE: {
                float scaleXFinal = viewWidth / videoWidth;
                float scaleYFinal = viewHeight / videoHeight;
                float scaleRatio = Math.min(scaleXFinal, scaleYFinal);

                scaleX = 1.0f / scaleXFinal * scaleRatio;
                scaleY = 1.0f / scaleYFinal * scaleRatio;

                centerX = (int) (viewWidth / 2.0f);
                centerY = (int) (viewHeight / 2.0f);
                break;
            }
            // A pivot at the bottom-right corner keeps the bottom and right edges fixed.
            case BOTTOM: {
                centerX = (int) viewWidth;
                centerY = (int) viewHeight;
                break;
            }
            default: {
                centerX = (int) (viewWidth / 2.0f);
                centerY = (int) (viewHeight / 2.0f);
            }
        }

        Matrix transform = new Matrix();
        transform.setScale(scaleX, scaleY, centerX, centerY);
        setTransform(transform);

        // surfaceAvailable is set only after the Surface is attached, so start() never begins
        // playback without an output.
        surface = new Surface(surfaceTexture);
        mediaPlayer.setSurface(surface);
        surfaceAvailable = true;
        // This only notifies the callback; it does not start playback, even if playRequested is
        // set.
        if (dataSet && prepared && callback != null) {
            callback.onVideoReady();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Returning true lets the TextureView release the SurfaceTexture. The listener stays, so a
        // view that is attached again wires its new surface to the player.
        surfaceAvailable = false;
        if (surface != null) {
            surface.release();
            surface = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }

    /**
     * Clears the completion listener, releases the player and drops the callback; flags are
     * cleared by resetPlayer on the next setDataSource.
     */
    public final void release() {
        if (mediaPlayer != null) {
            mediaPlayer.setOnCompletionListener(null);
            mediaPlayer.release();
            mediaPlayer = null;
        }
        this.callback = null;
    }

    public void setCallback(PlaybackListener callback) {
        this.callback = callback;
    }

    public final boolean isSurfaceAvailable() {
        return this.surfaceAvailable;
    }

    /**
     * Sets both channels to either 0 or full volume 1.0, with no level in between.
     */
    public final void setMuted(boolean muted) {
        if (muted) {
            mediaPlayer.setVolume(0.0f, 0.0f);
        } else {
            mediaPlayer.setVolume(1.0f, 1.0f);
        }
    }
}
