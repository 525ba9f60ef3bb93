package com.zalrebex.zangi.core.service.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalrebex.zangi.core.service.ConfigurationService;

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
}
