package com.elmevia.appinfo;

import android.content.Intent;

import com.elmevia.baselib.common.AsyncReceiver;

/**
 * Receives the cloud config's data-change broadcast, off the main thread.
 */
final class ConfigReceiver extends AsyncReceiver {
    @Override
    protected void handleIntent(Intent intent) {
        CloudConfigHelper.clearPending();
    }
}
