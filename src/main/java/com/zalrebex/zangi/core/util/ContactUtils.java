package com.zalrebex.zangi.core.util;

/**
 * Helpers for contacts and their numbers.
 */
public class ContactUtils {

    /**
     * True for a non-empty string of decimal digits only.
     */
    public static boolean isNumeric(String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            if (!Character.isDigit(value.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
