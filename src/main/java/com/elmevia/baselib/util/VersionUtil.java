package com.elmevia.baselib.util;

import android.os.Build;

public final class VersionUtil {
    /**
     * True when the device runs the given API level or a later one.
     */
    public static boolean isAtLeast(int sdk) {
        return Build.VERSION.SDK_INT >= sdk;
    }
}
