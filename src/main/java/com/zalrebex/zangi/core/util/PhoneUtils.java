package com.zalrebex.zangi.core.util;

import java.security.SecureRandom;

/**
 * Small parsing helpers for numbers and user names.
 */
public class PhoneUtils {

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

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

    /**
     * A random code of the given number of decimal digits.
     */
    public static String generateCode(int length) {
        SecureRandom random = new SecureRandom();
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < length; i++) {
            code.append(random.nextInt(10));
        }
        return code.toString();
    }

    /**
     * Whether the text looks like a phone number being typed: digits, with an optional leading "+"
     * and spaces, dashes, dots or brackets between them.
     */
    public static boolean isPhoneNumber(String value) {
        return value != null && value.matches("\\+?[0-9\\s\\-.()]*[0-9][0-9\\s\\-.()]*");
    }
}
