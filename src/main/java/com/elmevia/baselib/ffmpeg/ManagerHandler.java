/*
 * Dispatches messages on the manager's side: each status code the service sends becomes the
 * matching ExecuteListener call, on the thread whose Looper the handler was created on.
 */
package com.elmevia.baselib.ffmpeg;

import static com.elmevia.baselib.ffmpeg.FFmpegManager.MSG_EXECUTE_COMPLETE;
import static com.elmevia.baselib.ffmpeg.FFmpegManager.MSG_EXECUTE_ERROR;
import static com.elmevia.baselib.ffmpeg.FFmpegManager.MSG_EXECUTE_START;
import static com.elmevia.baselib.ffmpeg.FFmpegManager.MSG_EXECUTE_UPDATE;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

final class ManagerHandler extends Handler {

    /**
     * Held weakly so that pending replies do not keep the manager alive.
     */
    private WeakReference<ExecuteListener> listenerRef;

    public ManagerHandler(ExecuteListener listener) {
        this.listenerRef = new WeakReference<>(listener);
    }

    @Override
    public final void handleMessage(Message msg) {
        // Once the listener has been collected, this message and anything still queued are
        // discarded.
        if (listenerRef.get() == null) {
            removeCallbacksAndMessages(null);
            return;
        }

        ExecuteListener listener = listenerRef.get();

        // Codes other than the four status codes are ignored.
        switch (msg.what) {
            case MSG_EXECUTE_START:
            {
                listener.onExecuteStart();
                break;
            }
            case MSG_EXECUTE_COMPLETE:
            {
                listener.onExecuteComplete(msg);
                break;
            }
            case MSG_EXECUTE_UPDATE:
            {
                listener.onExecuteUpdate();
                break;
            }
            case MSG_EXECUTE_ERROR:
            {
                listener.onExecuteError(msg);
                break;
            }
        }
    }
}
