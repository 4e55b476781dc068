// Stand-in for the start-up shell SDK class android.ib.yk, whose code can't be had here:
// both calls do nothing (nothing is decoded or loaded).
package android.ib;

import android.app.Activity;

public final class yk {
    private yk() {
    }

    public static void al(Activity activity) {
    }

    public static void reflectC(Activity activity, int code) {
    }
}
