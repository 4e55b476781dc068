/*
 * Shared do-nothing callback for media scans whose result is not needed; the private constructor
 * keeps NO_OP_LISTENER the only instance.
 */
package com.elmevia.activity;

import android.media.MediaScannerConnection;
import android.net.Uri;

final class NoOpScanListener
        implements MediaScannerConnection.OnScanCompletedListener {

    static final MediaScannerConnection.OnScanCompletedListener
            NO_OP_LISTENER = new NoOpScanListener();

    private NoOpScanListener() {
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
    }
}
