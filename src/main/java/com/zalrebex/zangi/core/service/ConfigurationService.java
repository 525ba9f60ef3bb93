package com.zalrebex.zangi.core.service;

/**
 * The app's stored settings, by key. A put with commit set is written before it returns; one
 * without is written in the background.
 */
public interface ConfigurationService {

    String getString(String key, String defaultValue);

    boolean getBoolean(String key, boolean defaultValue);

    int getInt(String key, int defaultValue);

    float getFloat(String key, float defaultValue);

    void putString(String key, String value);

    void putString(String key, String value, boolean commit);

    void putBoolean(String key, boolean value);

    void putBoolean(String key, boolean value, boolean commit);

    void putInt(String key, int value);

    void putInt(String key, int value, boolean commit);

    void clear();
}
