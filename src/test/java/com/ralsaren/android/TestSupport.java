package com.ralsaren.android;

import java.lang.reflect.Field;

/**
 * The program keeps a few singletons in static fields; Robolectric keeps static state from test
 * to test, while each test gets a new application. These are cleared before each test.
 */
public final class TestSupport {
    private TestSupport() {
    }

    public static void resetSingletons() throws Exception {
        clear(com.ralsaren.android.core.database.util.DatabaseHelper.class, "sInstance");
        clear(com.ralsaren.android.preferences.Preferences.class, "mPrefs");
    }

    private static void clear(Class<?> clazz, String field) throws Exception {
        Field f = clazz.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }
}
