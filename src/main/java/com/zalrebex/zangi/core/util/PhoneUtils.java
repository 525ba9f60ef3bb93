package com.zalrebex.zangi.core.util;

/**
 * Small parsing helpers for numbers and user names.
 */
public class PhoneUtils {

    /**
     * The value as a long, or defaultValue when it is not a number.
     */
    public static long parseLong(String value, long defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
