package com.elmevia.baselib.util;

import android.util.Log;

/**
 * The app's log. DEBUG turns on the extra diagnostics that some callers print.
 */
public final class Logger {
    public static final boolean DEBUG = true;
    private static final String TAG = "TipTap";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
