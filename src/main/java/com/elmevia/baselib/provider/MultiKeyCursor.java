/*
 * Exposes SharedPreferences values through the Cursor interface as a single row. Column i is
 * keys[i]. Every getter goes through getString, which looks the key up afresh in the current
 * preferences, so a read shows values written after the cursor was made.
 */
package com.elmevia.baselib.provider;

import android.content.SharedPreferences;
import android.database.AbstractCursor;

/**
 * One row with a column per key: each stored value as text, null when absent.
 */
class MultiKeyCursor extends AbstractCursor {
    private final String[] keys;
    private final SharedPreferences prefs;

    MultiKeyCursor(String[] keys, SharedPreferences prefs) {
        this.keys = keys;
        this.prefs = prefs;
    }

    @Override
    public int getCount() {
        // Always one row, whatever the keys, so moveToFirst succeeds even when no key has a value.
        return 1;
    }

    @Override
    public String[] getColumnNames() {
        return keys;
    }

    @Override
    public String getString(int column) {
        // getAll is called on each read, and any stored type becomes text: an int 5 gives "5" and
        // a boolean gives "true".
        Object value = prefs.getAll().get(keys[column]);
        return value == null ? null : value.toString();
    }

    @Override
    public short getShort(int column) {
        return Short.parseShort(getString(column));
    }

    @Override
    public int getInt(int column) {
        // Parses the text, so an absent key (null) or text such as "true" throws instead of giving
        // 0.
        return Integer.parseInt(getString(column));
    }

    @Override
    public long getLong(int column) {
        return Long.parseLong(getString(column));
    }

    @Override
    public float getFloat(int column) {
        return Float.parseFloat(getString(column));
    }

    @Override
    public double getDouble(int column) {
        // An absent key gives null here, and Double.parseDouble(null) throws NullPointerException.
        return Double.parseDouble(getString(column));
    }

    @Override
    public boolean isNull(int column) {
        return getString(column) == null;
    }
}
