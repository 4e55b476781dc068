/*
 * Checks PreferenceStore's first-construction migration and its reads, both working on the
 * "global_preference" shared preferences. The first case writes a default preferences XML,
 * constructs the store and checks what is copied and how null entries are recorded, then
 * constructs again to show the copy does not repeat. The second case checks the fallback order of
 * getValue and the two cursor shapes createCursor returns.
 */
package com.elmevia.baselib.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.AbstractCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PreferenceStoreTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences global = app.getSharedPreferences("global_preference", Context.MODE_PRIVATE);

    @Test
    public void firstConstructionCopiesDefaultsAsStringsAndRecordsNullKeysOnce() throws Exception {
        // The app's default preferences file, written before the store is built so the constructor
        // finds it.
        File defaults = new File(app.getDataDir(), "shared_prefs/" + app.getPackageName() + "_preferences.xml");
        defaults.getParentFile().mkdirs();
        Files.writeString(defaults.toPath(), "<map><string name=\"s\">v</string>"
                + "<boolean name=\"b\" value=\"true\" /><int name=\"i\" value=\"7\" />"
                + "<null name=\"a\" /><null name=\"c\" /></map>");
        // String, boolean and int entries are all copied as strings; null entries are skipped and
        // their names are joined with ";" under debug_null_value.
        PreferenceStore store = newStore();
        assertEquals("v", global.getString("s", null));
        assertEquals("true", global.getString("b", null));
        assertEquals("7", global.getString("i", null));
        assertFalse(global.contains("a"));
        assertEquals("a;c", store.getValue("debug_null_value"));

        store.putValue("s", null);
        store.putValue("debug_null_value", null);
        // A second construction does not copy again: "s" stays removed even though the defaults
        // file still holds it.
        newStore();
        assertFalse(global.contains("s"));
        assertFalse(global.contains("debug_null_value"));
    }

    @Test
    public void getValueFallsBackFromStringToLongToIntAndCursorsReadTheKeys() throws Exception {
        // commit writes synchronously, so the store built next sees every value.
        global.edit().putString("s", "v").putLong("l", 5L).putInt("i", 3).putLong("lmin", Long.MIN_VALUE)
                .putInt("imin", Integer.MIN_VALUE).putBoolean("b", true).commit();
        PreferenceStore store = newStore();
        assertEquals("v", store.getValue("s"));
        assertEquals("5", store.getValue("l"));
        assertEquals("3", store.getValue("i"));
        // Long.MIN_VALUE and Integer.MIN_VALUE read as null, as does a boolean, which is neither a
        // string, long nor int.
        assertNull(store.getValue("lmin"));
        assertNull(store.getValue("imin"));
        assertNull(store.getValue("b"));

        // A single key gets a SingleKeyCursor; several keys get a general cursor whose columns are
        // the keys themselves, with null where a key is absent.
        AbstractCursor one = store.createCursor(new String[]{"s"});
        assertTrue(one instanceof SingleKeyCursor);
        assertTrue(one.moveToFirst());
        assertEquals("v", one.getString(0));
        AbstractCursor many = store.createCursor(new String[]{"s", "l", "none"});
        assertFalse(many instanceof SingleKeyCursor);
        assertTrue(many.moveToFirst());
        assertArrayEquals(new String[]{"s", "l", "none"}, many.getColumnNames());
        assertEquals(5L, many.getLong(1));
        assertTrue(many.isNull(2));
    }

    /**
     * A first construction on this test's fresh install; the process-wide instance belongs to
     * the first Application of the run.
     */
    private PreferenceStore newStore() throws Exception {
        // The private constructor is called by reflection so each case gets its own instance
        // rather than the process-wide one.
        Constructor<PreferenceStore> constructor = PreferenceStore.class.getDeclaredConstructor(Context.class);
        constructor.setAccessible(true);
        return constructor.newInstance(app);
    }
}
