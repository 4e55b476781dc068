/*
 * Calls the manager's handler makes for each status message the ffmpeg service sends back.
 */
package com.elmevia.baselib.ffmpeg;

import android.os.Message;

public interface ExecuteListener {
    void onExecuteStart();
    void onExecuteComplete(Message msg);
    void onExecuteUpdate();
    void onExecuteError(Message msg);
}
