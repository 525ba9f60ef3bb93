package com.zalrebex.zangi.core.util;

/**
 * Keys and marker values of stored settings.
 */
public class PreferenceKeys {
    /**
     * Stored in place of a value that was never set.
     */
    public static final String nullKey = "null";

    /**
     * The push registration id the device got from Play services.
     */
    public static final String registrationIdKey = "com.zalrebex.wisp.REGISTRATION_ID";

    /**
     * The screen's size class, as ScreenUtils.getDisplaySize gives it; 0 until measured.
     */
    public static final String displaySizeKey = "com.zalrebex.wisp.DISPLAY_SIZE";
}
