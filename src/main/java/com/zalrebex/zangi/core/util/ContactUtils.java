package com.zalrebex.zangi.core.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;

import java.util.ArrayList;
import java.util.List;
import com.zalrebex.zangi.App;
import com.zalrebex.zangi.core.service.StorageService;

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

    private static final String TAG = ContactUtils.class.getSimpleName();
    private static final String[] PHONE_COLUMNS = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER};

    /**
     * Reads the contact again from the phone's address book (after the user edited it there) and
     * stores its new name and numbers, keeping the marks of the numbers it already had. Returns the
     * stored contact, or null when the address book no longer holds it.
     */
    public static ZangiContact reloadContact(Context context, ZangiContact contact) {
        if (contact == null || contact.getExtId() == null) {
            return contact;
        }
        ZangiContact fresh = readContact(context, contact.getExtId());
        StorageService storage = App.getInstance().getStorageService();
        if (fresh == null) {
            Logger.d(TAG, "contact " + contact.getExtId() + " is gone from the address book");
            storage.deleteContact(contact);
            return null;
        }
        storage.updateContact(fresh, true);
        ZangiContact stored = storage.getContactById(contact.getExtId());
        return stored != null ? stored : fresh;
    }

    /**
     * Fills a contact that has no numbers with its numbers from the phone's address book.
     */
    public static ZangiContact loadContactNumbers(Context context, ZangiContact contact) {
        if (contact == null || contact.getExtId() == null) {
            return contact;
        }
        ZangiContact fresh = readContact(context, contact.getExtId());
        if (fresh != null) {
            contact.getNumbers().clear();
            contact.getNumbers().addAll(fresh.getNumbers());
        }
        return contact;
    }

    private static ZangiContact readContact(Context context, Long extId) {
        String zipCode = App.getInstance().getConfigurationService().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "");
        ZangiContact contact = null;
        try (Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                PHONE_COLUMNS, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                new String[]{String.valueOf(extId)}, null)) {
            if (cursor == null) {
                return null;
            }
            while (cursor.moveToNext()) {
                if (contact == null) {
                    contact = new ZangiContact();
                    contact.setExtId(extId);
                    contact.setName(cursor.getString(0));
                }
                ZangiNumber number = new ZangiNumber();
                number.setNumber(cursor.getString(1));
                number.setFullNumber(PhoneNumbers.toNumberWithoutPlus(cursor.getString(1), zipCode));
                number.setContactExtId(extId);
                contact.getNumbers().add(number);
            }
        } catch (SecurityException e) {
            Logger.e(TAG, "no access to the contacts: " + e.getMessage());
        }
        return contact;
    }
}
