package com.elmevia.fragment;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.elmevia.baselib.common.AppContext;
import com.elmevia.baselib.provider.PreferenceStore;
import com.elmevia.baselib.util.Logger;

import java.io.File;
import java.io.FileOutputStream;

import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;

/**
 * Saves a frame of the merged video as a JPEG in the files directory and stores its path as
 * "result_page_preload_image" for the result screen. A video without a frame stores nothing; a
 * failure is logged. It completes either way.
 */
public final class MergedVideoTask implements CompletableOnSubscribe {
    private static final String PREF_PRELOAD_IMAGE = "result_page_preload_image";

    private final String path;

    public MergedVideoTask(String path) {
        this.path = path;
    }

    @Override
    public void subscribe(CompletableEmitter emitter) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            Bitmap frame = retriever.getFrameAtTime();
            if (frame != null) {
                File image = new File(AppContext.getContext().getFilesDir(), "result_preload.jpg");
                try (FileOutputStream out = new FileOutputStream(image)) {
                    frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
                PreferenceStore.getInstance(AppContext.getContext())
                        .putValue(PREF_PRELOAD_IMAGE, image.getAbsolutePath());
            }
        } catch (Exception e) {
            Logger.error("MergedVideoTask failed: " + e);
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                Logger.error("MergedVideoTask release failed: " + e);
            }
        }
        emitter.onComplete();
    }
}
