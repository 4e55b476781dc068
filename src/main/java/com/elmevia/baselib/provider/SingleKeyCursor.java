package com.elmevia.baselib.provider;

import android.content.SharedPreferences;

/**
 * One row, one column: the key's stored value as text, null when absent.
 */
final class SingleKeyCursor extends MultiKeyCursor {
    SingleKeyCursor(String key, SharedPreferences prefs) {
        super(new String[]{key}, prefs);
    }
}
