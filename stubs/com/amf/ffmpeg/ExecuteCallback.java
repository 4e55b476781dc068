// Stand-in for the native ffmpeg wrapper's callback interface, whose code can't be had here.
package com.amf.ffmpeg;

public interface ExecuteCallback {
    /** Receives one line of ffmpeg's output. */
    void onExecuteCallback(String line);
}
