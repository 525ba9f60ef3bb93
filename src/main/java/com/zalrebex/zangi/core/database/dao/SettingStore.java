package com.zalrebex.zangi.core.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.database.DatabaseHelper;
import com.zalrebex.zangi.core.util.Logger;

/**
 * Key/value settings in "settings", one row per key. DataManager decides between insertValue and
 * updateValue by whether getValue finds the key.
 */
public class SettingStore {
    private static final String TAG = SettingStore.class.getSimpleName();
    private Context context;

    public SettingStore(Context context) {
        this.context = context;
    }

    /**
     * Returns null when the key has no row, or its row holds null.
     */
    public String getValue(String key) {
        if (key == null) {
            return null;
        }
        String value = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
            cursor = db.query("settings", new String[]{"setting_value"}, "setting_key = ?",
                    new String[]{key}, null, null, null);
            if (cursor.moveToFirst()) {
                value = cursor.getString(0);
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return value;
    }

    /**
     * A key that already has a row (one holding null, which getValue cannot tell from none) gets
     * its row replaced.
     */
    public void insertValue(String key, String value) {
        try {
            SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("setting_key", key);
            values.put("setting_value", value);
            db.insertWithOnConflict("settings", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    public void updateValue(String key, String value) {
        try {
            SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("setting_value", value);
            db.update("settings", values, "setting_key = ?", new String[]{key});
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }
}
