package com.elmevia.baselib.util;

import android.content.Context;

import java.io.File;

public final class VideoUtil {
    /**
     * The clip the main screen loops: the bundled sample, copied out of the assets once.
     */
    public static File getDemoVideo(Context context) {
        MediaFileUtil.prepareSampleVideo(context);
        return MediaFileUtil.getSampleVideoFile(context);
    }
}
