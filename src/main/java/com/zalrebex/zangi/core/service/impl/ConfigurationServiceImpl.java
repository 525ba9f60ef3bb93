/*
 * Keeps the app's settings in the default shared preferences; each put goes through write, which
 * commits before returning when asked and otherwise applies in the background, and clear empties
 * everything but four service address keys.
 */
package com.zalrebex.zangi.core.service.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalrebex.zangi.core.service.ConfigurationService;
import com.zalrebex.zangi.core.util.AppConstants;

/**
 * The stored settings, kept in the app's default shared preferences.
 */
public class ConfigurationServiceImpl implements ConfigurationService {
    private final SharedPreferences preferences;

    public ConfigurationServiceImpl(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    @Override
    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    @Override
    public float getFloat(String key, float defaultValue) {
        return preferences.getFloat(key, defaultValue);
    }

    @Override
    public void putString(String key, String value) {
        // Without the flag the write is applied in the background, as in the other two-argument
        // puts.
        putString(key, value, false);
    }

    @Override
    public void putString(String key, String value, boolean commit) {
        write(preferences.edit().putString(key, value), commit);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        putBoolean(key, value, false);
    }

    @Override
    public void putBoolean(String key, boolean value, boolean commit) {
        write(preferences.edit().putBoolean(key, value), commit);
    }

    @Override
    public void putInt(String key, int value) {
        putInt(key, value, false);
    }

    @Override
    public void putInt(String key, int value, boolean commit) {
        write(preferences.edit().putInt(key, value), commit);
    }

    /**
     * Clears the settings (a sign-out) but the service addresses, which are the install's, not the account's.
     */
    @Override
    public void clear() {
        // The editor performs its clear before its puts whatever order they were called in, so the
        // address values read below from the still-unchanged preferences are written back after
        // the wipe.
        SharedPreferences.Editor editor = preferences.edit().clear();
        for (String key : new String[]{AppConstants.serviceUrlKey, AppConstants.ratesUrlKey, AppConstants.mapUrlKey, AppConstants.s3UrlKey}) {
            // A key never stored stays absent rather than being written.
            if (preferences.contains(key)) {
                editor.putString(key, preferences.getString(key, null));
            }
        }
        // Committed, so the wipe is written before clear returns.
        write(editor, true);
    }

    private static void write(SharedPreferences.Editor editor, boolean commit) {
        if (commit) {
            editor.commit();
        } else {
            editor.apply();
        }
    }
}
