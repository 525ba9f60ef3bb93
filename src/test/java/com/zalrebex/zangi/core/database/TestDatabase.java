package com.zalrebex.zangi.core.database;

import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;

/**
 * The database helpers are process-wide singletons, while Robolectric gives each test a new app
 * with new files: after each test the helpers are closed and forgotten.
 */
public class TestDatabase {

    public static void reset() throws Exception {
        for (Class<?> helper : new Class<?>[]{DatabaseHelper.class, CountriesDatabaseHelper.class}) {
            Field field = helper.getDeclaredField("instance");
            field.setAccessible(true);
            SQLiteOpenHelper instance = (SQLiteOpenHelper) field.get(null);
            if (instance != null) {
                instance.close();
                field.set(null, null);
            }
        }
    }
}
