/*
 * Copies the phone's contacts into the storage and asks the service which of their numbers belong
 * to its users. reloadContacts groups the provider's phone rows into contacts, deletes stored
 * contacts gone from the phone and saves the rest; syncContacts runs a reload on a new thread,
 * sends the distinct full numbers to NetworkService and marks the returned ones through
 * addZangiNumbers. Each change ends with the same broadcast, and a stored syncing flag keeps a
 * second sync from starting while one is running.
 */
package com.zalrebex.zangi.core.service.impl;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.zalrebex.zangi.App;
import com.zalrebex.zangi.core.messaging.service.NetworkService;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiFavoriteNumber;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.service.StorageService;
import com.zalrebex.zangi.core.service.ContactService;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneNumbers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the phone's contacts through the contacts provider into the storage, keeping the
 * registered-user and favourite marks the storage holds, and tells the screens when they changed.
 */
public class ContactServiceImpl implements ContactService {
    private static final String TAG = ContactServiceImpl.class.getSimpleName();
    /**
     * reloadContacts reads these columns by position, so their order gives 0 the contact id, 1 the
     * name and 2 the number.
     */
    private static final String[] PHONE_COLUMNS = {ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};

    private final Context context;

    public ContactServiceImpl(Context context) {
        this.context = context;
    }

    private StorageService getStorageService() {
        return App.getInstance().getStorageService();
    }

    @Override
    public boolean start() {
        reloadContacts();
        return true;
    }

    @Override
    public boolean stop() {
        return true;
    }

    @Override
    public void onAppResumed() {
        reloadContacts();
    }

    @Override
    public synchronized void reloadContacts() {
        // The stored zip code, passed with each raw number to form its full number.
        String zipCode = App.getInstance().getConfigurationService().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "");
        // The provider gives one row per phone number, so rows are merged by contact id: rows (7,
        // Ann, 111) and (7, Ann, 222) give one contact 7 with two numbers, kept in the provider's
        // order.
        Map<Long, ZangiContact> contacts = new LinkedHashMap<>();
        try (Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                PHONE_COLUMNS, null, null, null)) {
            // With no cursor nothing is deleted, saved or broadcast.
            if (cursor == null) {
                return;
            }
            while (cursor.moveToNext()) {
                Long id = cursor.getLong(0);
                ZangiContact contact = contacts.get(id);
                if (contact == null) {
                    contact = new ZangiContact();
                    contact.setExtId(id);
                    contact.setName(cursor.getString(1));
                    contacts.put(id, contact);
                }
                ZangiNumber number = new ZangiNumber();
                number.setNumber(cursor.getString(2));
                number.setFullNumber(PhoneNumbers.toNumberWithoutPlus(cursor.getString(2), zipCode));
                number.setContactExtId(id);
                contact.getNumbers().add(number);
            }
        } catch (SecurityException e) {
            Logger.error(TAG, "no access to the contacts: " + e.getMessage());
            return;
        }
        // Stored contacts whose external id no longer appears on the phone are deleted before the
        // phone's set is saved.
        for (ZangiContact stored : getStorageService().getContacts()) {
            if (!contacts.containsKey(stored.getExtId())) {
                getStorageService().deleteContact(stored);
            }
        }
        getStorageService().saveContacts(contacts.values(), true);
        contactsChanged();
    }

    @Override
    public void removeFavorite(ZangiFavoriteNumber favorite) {
        // A favourite with no contact id, or whose contact is not stored, is removed as a number
        // row; otherwise each of the contact's numbers equal to it loses the mark and the contact
        // is updated as a non-sync change.
        ZangiContact contact = favorite.getContactExtId() == null ? null
                : getStorageService().getContactById(favorite.getContactExtId());
        if (contact == null) {
            getStorageService().deleteNumber(favorite);
        } else {
            for (ZangiNumber number : contact.getNumbers()) {
                if (number.equals(favorite)) {
                    number.setFavorite(false);
                }
            }
            getStorageService().updateContact(contact, false);
        }
        contactsChanged();
    }

    @Override
    public void addZangiNumbers(List<String> numbers) {
        // Each value becomes the stored number or a new one whose number and full number are both
        // the value, is marked a user and saved; the broadcast goes once after the loop, even for
        // an empty list.
        for (String value : numbers) {
            ZangiNumber number = getStorageService().getNumberByValue(value);
            if (number == null) {
                number = new ZangiNumber();
                number.setNumber(value);
                number.setFullNumber(value);
            }
            number.setZangi(true);
            getStorageService().saveNumber(number);
        }
        contactsChanged();
    }

    @Override
    public int getZangiContactsCount() {
        return getStorageService().getRegisteredContacts().size();
    }

    @Override
    public void syncContacts() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A run already marked in progress makes this one return at once; the flag is
                // committed before the reload starts.
                if (App.getInstance().getConfigurationService().getBoolean(AppConstants.syncingKey, false)) {
                    return;
                }
                App.getInstance().getConfigurationService().putBoolean(AppConstants.syncingKey, true, true);
                try {
                    reloadContacts();
                    List<String> numbers = new ArrayList<>();
                    for (ZangiContact contact : getStorageService().getContacts()) {
                        for (ZangiNumber number : contact.getNumbers()) {
                            // Collects each full number once and skips nulls: 111, 111 and 222
                            // give a request for 111 and 222.
                            if (number.getFullNumber() != null && !numbers.contains(number.getFullNumber())) {
                                numbers.add(number.getFullNumber());
                            }
                        }
                    }
                    // With no numbers no request is made and the result stays null.
                    ServiceResult<List<String>> result = numbers.isEmpty() ? null
                            : NetworkService.getInstance().checkNumbers(numbers, false);
                    if (result != null && result.isOk() && result.getBody() != null) {
                        addZangiNumbers(result.getBody());
                    }
                    // The sync counts as done with nothing to check or with an ok answer, even one
                    // without a body; otherwise only the error is logged and the done flag is left
                    // as it was.
                    if (numbers.isEmpty() || (result != null && result.isOk())) {
                        App.getInstance().getConfigurationService().putBoolean(AppConstants.syncDoneKey, true, true);
                        contactsChanged();
                    } else {
                        Logger.error(TAG, "contacts not synced: " + (result == null ? "no answer" : result.getMessage()));
                    }
                } finally {
                    // Cleared in finally, so an exception in the reload or the request does not
                    // leave the syncing flag set.
                    App.getInstance().getConfigurationService().putBoolean(AppConstants.syncingKey, false, true);
                }
            }
        }).start();
    }

    private void contactsChanged() {
        context.sendBroadcast(new Intent("com.zalrebex.wisp.updateContactListUI"));
    }
}
