package com.zalrebex.zangi.core.util;

/**
 * Keys and marker values of stored settings.
 */
public class PreferenceKeys {
    /**
     * Stored in place of a value that was never set.
     */
    public static final String nullKey = "null";

    public static final String registrationIdKey = "com.zalrebex.wisp.REGISTRATION_ID";
}
