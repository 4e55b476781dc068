package com.elmevia.baselib.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Starts screens from any context; a context that is not an activity needs a new task. A launch
 * failure is logged, not thrown.
 */
public final class ActivityLauncher {
    public static void startActivity(Context context, Intent intent) {
        startActivities(context, new Intent[]{intent});
    }

    public static void startActivities(Context context, Intent[] intents) {
        if (!(context instanceof Activity)) {
            intents[0].addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivities(intents);
        } catch (Exception e) {
            Logger.error("startActivities failed: " + e);
        }
    }
}
