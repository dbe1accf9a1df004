package com.ralsaren.android;

import java.lang.reflect.Field;

/**
 * The program keeps a few singletons in static fields; Robolectric keeps static state from test
 * to test, while each test gets a new application. These are cleared before each test.
 */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * The field names are read by reflection and must match the program's static fields.
     */
    public static void resetSingletons() throws Exception {
        clear(com.ralsaren.android.core.database.util.DatabaseHelper.class, "sInstance");
        clear(com.ralsaren.android.preferences.Preferences.class, "mPrefs");
        // the photo provider's folders are each test's own
        Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        // FileProvider keeps its path strategies per authority in this static map. Once it is
        // emptied, the next lookup reads this test's application.
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    private static void clear(Class<?> clazz, String field) throws Exception {
        Field f = clazz.getDeclaredField(field);
        f.setAccessible(true);
        // For a static field the object argument is ignored, so null is passed.
        f.set(null, null);
    }
}
