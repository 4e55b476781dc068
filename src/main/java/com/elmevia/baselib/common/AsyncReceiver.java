package com.elmevia.baselib.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.a.d.a_2;

/**
 * Subclasses get intents off the main thread; onReceive returns at once, so handleIntent must not
 * rely on the receiver still being alive.
 */
public abstract class AsyncReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // hand the intent over to a background scheduler
        io.a.b_2.a()
                .b(io.a.h.a_2.b())
                .a((a_2) () -> handleIntent(intent));
    }

    protected abstract void handleIntent(Intent intent);
}
