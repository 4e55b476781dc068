package com.elmevia.baselib.util;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.InputStream;

/**
 * Where the app keeps its videos: the bundled sample and the camera recording, in the files dir.
 */
public final class MediaFileUtil {
    private static final String SAMPLE_ASSET = "sample.mp4";

    /**
     * Copies the sample asset out once; a copy already in place is kept.
     */
    public static synchronized void prepareSampleVideo(Context context) {
        File file = getSampleVideoFile(context);
        if (file.exists()) {
            return;
        }
        File tmp = new File(file.getPath() + ".tmp");
        try (InputStream in = context.getAssets().open(SAMPLE_ASSET)) {
            FileUtils.copyInputStreamToFile(in, tmp);
            tmp.renameTo(file);
        } catch (Exception e) {
            Logger.error("prepareSampleVideo: " + e);
        }
    }

    public static File getSampleVideoFile(Context context) {
        return new File(context.getFilesDir(), SAMPLE_ASSET);
    }

    public static File getRecordFile(Context context) {
        return new File(context.getFilesDir(), "record.mp4");
    }

    /**
     * The video's length in ms, or 0 when it can't be read.
     */
    public static long getDuration(Context context, File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            return Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            Logger.error("getDuration: " + e);
            return 0L;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
