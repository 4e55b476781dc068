/*
 * Broadcast receiver base that moves each received intent onto the RxJava io scheduler and calls
 * the subclass hook there.
 */
package com.elmevia.baselib.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

public abstract class AsyncReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // hand the intent over to a background scheduler
        Completable.complete()
                .subscribeOn(Schedulers.io())
                .subscribe(() -> handleIntent(intent));
    }

    /**
     * Runs on an io thread after onReceive has already returned, not on the main thread.
     */
    protected abstract void handleIntent(Intent intent);
}
