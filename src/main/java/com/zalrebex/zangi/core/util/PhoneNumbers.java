package com.zalrebex.zangi.core.util;

/**
 * Phone number and jid helpers shared by the stores and the screens.
 */
public class PhoneNumbers {
    private static final int MAX_DIGITS = 15;

    /**
     * Returns the number in international form without the plus, e.g. "+374 (99) 12-34-56",
     * "0037499123456", "099123456" and "99123456" with zip code "374" all give "37499123456".
     * Spaces, dashes, dots and brackets are dropped. A leading "+" or "00" marks an international
     * number; a leading "0" is the trunk prefix and is replaced by the zip code; other numbers get
     * the zip code in front unless they already start with it. Returns null for null, for text
     * that is not a phone number (a name, "wisp") and for more than 15 digits.
     */
    public static String toNumberWithoutPlus(String number, String zipCode) {
        if (number == null) {
            return null;
        }
        String cleaned = number.replaceAll("[\\s\\-.()]", "");
        boolean international = cleaned.startsWith("+");
        String digits = international ? cleaned.substring(1) : cleaned;
        if (digits.isEmpty() || !digits.matches("[0-9]+")) {
            return null;
        }
        String zip = zipCode == null ? "" : zipCode.replace("+", "");
        if (!international) {
            if (digits.startsWith("00")) {
                digits = digits.substring(2);
            } else if (digits.startsWith("0")) {
                digits = zip + digits.substring(1);
            } else if (!digits.startsWith(zip)) {
                digits = zip + digits;
            }
        }
        if (digits.isEmpty() || digits.length() > MAX_DIGITS) {
            return null;
        }
        return digits;
    }

    /**
     * Drops the "@domain" part of a jid: "37499123456@msg.example" gives "37499123456". A jid
     * without "@" is returned as it is, and null stays null.
     */
    public static String stripMsgDomain(String jid) {
        if (jid == null) {
            return null;
        }
        int at = jid.indexOf('@');
        return at < 0 ? jid : jid.substring(0, at);
    }

    /**
     * The number in international form as a long (the key blocked numbers are stored under), or
     * null when it is not a phone number.
     */
    public static Long toLongNumber(String number, String zipCode) {
        String digits = toNumberWithoutPlus(number, zipCode);
        return digits == null ? null : Long.valueOf(digits);
    }

    /**
     * The number as shown to the user: international form with a plus, e.g. "099123456" with zip
     * code "374" gives "+37499123456"; text that is not a phone number is shown as it is.
     */
    public static String format(String number, String zipCode) {
        String digits = toNumberWithoutPlus(number, zipCode);
        return digits == null ? number : "+" + digits;
    }


    /**
     * The number's international digits as toNumberWithoutPlus gives them, or the text unchanged
     * when it is not a phone number (a name, a group id).
     */
    public static String toDigitsOrOriginal(String number, String zipCode) {
        String digits = toNumberWithoutPlus(number, zipCode);
        return digits != null ? digits : number;
    }


    /**
     * The number in E.164 form, "+" and the international digits ("099123456" with zip code "374"
     * gives "+37499123456"), or null when it is not a phone number.
     */
    public static String toE164(String number, String zipCode) {
        String digits = toNumberWithoutPlus(number, zipCode);
        return digits == null ? null : "+" + digits;
    }

    /**
     * The number with a leading "+", added when missing; null stays null.
     */
    public static String addPlusPrefix(String number) {
        if (number == null || number.startsWith("+")) {
            return number;
        }
        return "+" + number;
    }
}
