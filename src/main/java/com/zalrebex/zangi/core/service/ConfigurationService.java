package com.zalrebex.zangi.core.service;

/**
 * The app's stored settings, by key.
 */
public interface ConfigurationService {

    String getString(String key, String defaultValue);
}
