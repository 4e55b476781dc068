/*
 * Converts sizes between dp and px and reads screen and system-bar sizes. Bar heights come from
 * the framework's own dimension resources, looked up by name.
 */
package com.elmevia.baselib.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.view.WindowManager;

public final class DisplayUtil {
    public static int dpToPx(float dp) {
        // Uses the system's density, not a context's: 8 dp at density 2.75 is 22 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int getStatusBarHeight(Context context) {
        return dimension(context, "status_bar_height");
    }

    /**
     * The navigation bar's size: the full screen width by the bar's height, or 0 high without one.
     */
    public static Point getNavigationBarSize(Context context) {
        return new Point(getScreenSize(context).x, dimension(context, "navigation_bar_height"));
    }

    public static Point getScreenSize(Context context) {
        Point size = new Point();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // getRealSize gives the whole display, including the status and navigation bars.
        wm.getDefaultDisplay().getRealSize(size);
        return size;
    }

    private static int dimension(Context context, String name) {
        Resources res = context.getResources();
        int id = res.getIdentifier(name, "dimen", "android");
        // An identifier of 0 means the platform has no such resource, so the size is 0.
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}
