/*
 * Keeps app settings as strings in one private SharedPreferences file, "global_preference", behind
 * a process-wide synchronized singleton. The first construction copies the default preferences
 * into it and records which default keys hold null values. Each of those two steps is guarded by a
 * boolean flag stored in the same file, so it runs only once for that file. Writers store strings
 * through putValue. Readers go through getValue, which also turns stored long or int values into
 * text, or through cursors that createCursor builds over the same SharedPreferences.
 */
package com.elmevia.baselib.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.AbstractCursor;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.elmevia.baselib.util.VersionUtil;

import java.util.Iterator;
import java.util.Map;

public final class PreferenceStore {
    private String TAG = "TTConfigCursorFactory";

    private final SharedPreferences prefs;

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static PreferenceStore instance = null;

    /**
     * prefs must be assigned first because both steps read the default preferences and write here
     * through putValue; migration runs before the broken-data check.
     */
    private PreferenceStore(Context context) {
        this.prefs = context.getSharedPreferences("global_preference", Context.MODE_PRIVATE);
        migrateData(context);
        checkBrokenData(context);
    }

    /**
     * Only the first caller's context is used; later calls return the stored instance and ignore
     * their context.
     */
    public static synchronized PreferenceStore getInstance(Context context) {
        if (instance == null) {
            instance = new PreferenceStore(context);
        }
        return instance;
    }

    /**
     * One key yields a SingleKeyCursor and any other count, including zero, yields a
     * MultiKeyCursor; keys must not be null because its length is read.
     */
    final synchronized AbstractCursor createCursor(String[] keys) {
        if (keys.length == 1) {
            return new SingleKeyCursor(keys[0], this.prefs);
        } else {
            return new MultiKeyCursor(keys, this.prefs);
        }
    }

    public final synchronized void putValue(String key, String value) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putString(key, value);
        // apply() queues the disk write and returns at once, while commit() writes synchronously;
        // both update the in-memory values before returning.
        if (VersionUtil.isAtLeast(Build.VERSION_CODES.GINGERBREAD)) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    public final synchronized String getValue(String key) {
        // Tries string, then long, then int; a ClassCastException means the key holds another
        // type, so the next type is tried. For a stored int 5 the string and long reads throw and
        // the int read yields "5"; booleans, floats, string sets and missing keys give null.
        String str = null;
        try {
            str = this.prefs.getString(key, null);
        } catch (ClassCastException e) {
        }
        if (str == null) {
            try {
                // Long.MIN_VALUE doubles as the absent marker, so a stored long of exactly that
                // value is not returned; Integer.MIN_VALUE works the same way in the int read.
                long longValue = this.prefs.getLong(key, Long.MIN_VALUE);
                if (longValue != Long.MIN_VALUE) {
                    str = String.valueOf(longValue);
                }
            } catch (ClassCastException e) {
            }
            if (str == null) {
                try {
                    int intValue = this.prefs.getInt(key, Integer.MIN_VALUE);
                    if (intValue != Integer.MIN_VALUE) {
                        str = String.valueOf(intValue);
                    }
                    return str;
                } catch (ClassCastException e) {
                    return str;
                }
            }
            return str;
        }
        return str;
    }

    /**
     * Copies each default-preference entry with a non-empty key and a non-null value as its
     * toString() text, so an int 5 or a boolean true arrive as "5" and "true". Each entry is
     * logged at warn level before it is filtered.
     */
    private void migrateData(Context context) {
        if (!this.prefs.getBoolean("pref_has_migration", false)) {
            Map map = PreferenceManager.getDefaultSharedPreferences(context).getAll();
            if (map != null) {
                Iterator iterator = map.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    Log.w(TAG, "[dataMigration] map values -->" + (String) entry.getKey() + ": " + entry.getValue());
                    if ((entry != null) && (entry.getKey() != null) && (entry.getValue() != null) && (!TextUtils.isEmpty((CharSequence) entry.getKey()))) {
                        putValue((String) entry.getKey(), entry.getValue().toString());
                    }
                }
            }
            // The flag is committed synchronously, so it is on disk before the constructor returns
            // and later constructions skip the copy.
            this.prefs.edit().putBoolean("pref_has_migration", true).commit();
        }
    }

    /**
     * Joins the keys whose default-preference value is null with ";" in map order, so null entries
     * "a" and "b" give "a;b", stored under "debug_null_value"; nothing is stored when no value is
     * null.
     */
    private void checkBrokenData(Context context) {
        if (!this.prefs.getBoolean("pref_has_check_broken", false)) {
            Map<String, ?> map = PreferenceManager.getDefaultSharedPreferences(context).getAll();
            if (map != null) {

                StringBuilder stringBuilder = new StringBuilder();
                for (Map.Entry entry : map.entrySet()) {
                    Log.w(TAG, "[checkBrokenData] map values -->" + (String) entry.getKey() + ": " + entry.getValue());
                    if ((entry != null) && (entry.getKey() != null) && (entry.getValue() == null) ) {
                        if(stringBuilder.length() != 0) {
                            stringBuilder.append(";").append((String) entry.getKey());
                        } else {
                            stringBuilder.append((String) entry.getKey());
                        }
                    }
                }
                String broken = stringBuilder.toString();
                try {
                    if (!TextUtils.isEmpty(broken)) {
                        putValue("debug_null_value", broken);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Set even when no null values were found, so the scan happens only once.
            this.prefs.edit().putBoolean("pref_has_check_broken", true).commit();
        }
    }
}
