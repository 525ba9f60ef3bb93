package com.zalrebex.zangi.core.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;

import java.util.ArrayList;
import java.util.List;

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

    /**
     * Reads the contact's phone numbers from the device's address book (by its extId) into the contact;
     * returns the contact.
     */
    public static ZangiContact loadNumbers(Context context, ZangiContact contact) {
        if (contact == null || contact.getExtId() == null) {
            return contact;
        }
        List<ZangiNumber> numbers = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                    new String[]{String.valueOf(contact.getExtId())}, null);
            while (cursor != null && cursor.moveToNext()) {
                ZangiNumber number = new ZangiNumber();
                number.setFullNumber(cursor.getString(0));
                number.setNumber(cursor.getString(0));
                number.setContactExtId(contact.getExtId());
                numbers.add(number);
            }
        } catch (SecurityException e) {
            Logger.e(ContactUtils.class.getCanonicalName(), "no contacts permission: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        contact.setNumbers(numbers);
        return contact;
    }
}
