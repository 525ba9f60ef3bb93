package com.zalrebex.zangi.core.util;

/**
 * Phone numbers and the chat ids (jids) made of them.
 */
public class PhoneNumbers {

    /**
     * The user part of a jid: "37410123456@msg.example" gives "37410123456".
     */
    public static String stripMsgDomain(String jid) {
        if (jid == null) {
            return null;
        }
        int at = jid.indexOf('@');
        return at < 0 ? jid : jid.substring(0, at);
    }

    /**
     * The number in full international digits: "+" or "00" starts an international number, a
     * single leading 0 is the national prefix and is replaced by the country's zip code, and a
     * number without either gets the zip code in front unless it already starts with it.
     * Null when no digits are left.
     */
    public static Long toLongNumber(String number, String zipCode) {
        if (number == null) {
            return null;
        }
        String trimmed = number.trim();
        boolean international = trimmed.startsWith("+");
        String digits = trimmed.replaceAll("[^0-9]", "");
        String zip = zipCode == null ? "" : zipCode.replaceAll("[^0-9]", "");
        if (!international) {
            if (digits.startsWith("00")) {
                digits = digits.substring(2);
            } else if (digits.startsWith("0")) {
                digits = zip + digits.substring(1);
            } else if (!digits.startsWith(zip)) {
                digits = zip + digits;
            }
        }
        if (digits.isEmpty() || digits.length() > 18) {
            return null;
        }
        return Long.parseLong(digits);
    }
}
