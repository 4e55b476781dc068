/*
 * Requests the service side handles: stop the current job or run a new one.
 */
package com.elmevia.baselib.ffmpeg;

import android.os.Message;

public interface ServiceListener {
    void shutdown();
    void execute(Message msg);
}
