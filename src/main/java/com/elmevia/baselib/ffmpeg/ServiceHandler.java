/*
 * Routes the two request codes the manager sends, shutdown and execute, to the service through a
 * weakly held ServiceListener, and discards queued messages once the listener is gone.
 */
package com.elmevia.baselib.ffmpeg;

import static com.elmevia.baselib.ffmpeg.FFmpegManager.MSG_EXECUTE;
import static com.elmevia.baselib.ffmpeg.FFmpegManager.MSG_SHUTDOWN;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

final class ServiceHandler extends Handler{

    private WeakReference<ServiceListener> listenerRef;
    public ServiceHandler(ServiceListener listener){
        this.listenerRef = new WeakReference<>(listener);
    }

    @Override
    public final void handleMessage(Message msg) {
        if (listenerRef.get() == null) {
            removeCallbacksAndMessages(null);
            return;
        }

        ServiceListener listener = listenerRef.get();

        // Any other code is ignored; the message is passed whole to execute so it can read its
        // Bundle and replyTo.
        switch (msg.what) {
            case MSG_SHUTDOWN:
            {
                listener.shutdown();
                break;
            }
            case MSG_EXECUTE:
            {
                listener.execute(msg);
                break;
            }
        }

    }

}
