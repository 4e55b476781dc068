/*
 * Holds the settings in a lazily created single instance and reads and writes them as text through
 * PreferenceStore. Typed getters turn the stored text back into a value, and they use the default
 * when the key is absent.
 */
package com.elmevia.baselib.prefs;

import android.os.Environment;

import com.elmevia.baselib.common.AppContext;
import com.elmevia.baselib.provider.PreferenceStore;

import java.io.File;

/**
 * The app's settings, kept as text in PreferenceStore.
 */
public final class Prefs {
    private static Prefs instance;

    private final PreferenceStore store;

    private Prefs() {
        store = PreferenceStore.getInstance(AppContext.getContext());
    }

    /**
     * Synchronized so that two threads calling it first cannot build two stores.
     */
    public static synchronized Prefs getInstance() {
        if (instance == null) {
            instance = new Prefs();
        }
        return instance;
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        String value = getInstance().store.getValue(key);
        // parseBoolean is true only for "true" in any case, so any other stored text reads as
        // false, not as the default.
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public static void putBoolean(String key, boolean value) {
        getInstance().store.putValue(key, String.valueOf(value));
    }

    public static String getString(String key, String defaultValue) {
        String value = getInstance().store.getValue(key);
        return value == null ? defaultValue : value;
    }

    /**
     * The main screen's background image: the "background_path" setting, else background.jpg in
     * the app's folder on external storage.
     */
    public static String getBackgroundPath() {
        // When no external storage is available this dir is null, and the default becomes the bare
        // relative name background.jpg.
        File dir = AppContext.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return getString("background_path", new File(dir, "background.jpg").getPath());
    }
}
