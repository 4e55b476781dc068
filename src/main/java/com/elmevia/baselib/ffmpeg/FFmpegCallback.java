/*
 * Result callbacks for a merge: start, the result file path, or an error text.
 */
package com.elmevia.baselib.ffmpeg;

public interface FFmpegCallback {
    void onStart();

    void onComplete(String resultPath);

    void onError(String errorMessage);
}
