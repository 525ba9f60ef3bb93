/*
 * Tests that reloading contacts from the phone's contacts provider fills the app's storage, and
 * that marking numbers as service users is counted and kept. It also tests that a contact removed
 * from the phone disappears on the next reload. A fake provider is registered under the contacts
 * authority and answers from a static list of rows, so the test changes what the phone holds by
 * editing that list before each reload. tearDown clears the list and resets the database.
 */
package com.zalrebex.zangi.core.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.zalrebex.zangi.App;
import com.zalrebex.zangi.core.database.TestDatabase;
import com.zalrebex.zangi.core.service.StorageService;
import com.zalrebex.zangi.core.service.ContactService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactServiceImplTest {

    /**
     * The phone's contacts provider, answering the phone-number rows it is given.
     */
    public static class PhoneContactsProvider extends ContentProvider {
        /**
         * Each row is {contact id, display name, number}, in the order of the columns list in
         * query; the list is static so the test can fill it before the provider instance exists.
         */
        public static final List<Object[]> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only these three columns can be asked for; each requested column is looked up here
            // to pick its value out of the row.
            List<String> columns = Arrays.asList(Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER);
            // The cursor uses the caller's projection as its columns, so values are placed in the
            // order asked for; selection, args and sort order are ignored and every row is
            // returned.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : rows) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    values[i] = row[columns.indexOf(projection[i])];
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @After
    public void tearDown() throws Exception {
        PhoneContactsProvider.rows.clear();
        TestDatabase.reset();
    }

    @Test
    public void phoneContactsReadWithTheServiceUsersMarked() {
        // Anna has two numbers under one contact id, so storage holds two contacts and contact 1
        // has two numbers.
        PhoneContactsProvider.rows.add(new Object[]{1L, "Anna", "+374 99 000111"});
        PhoneContactsProvider.rows.add(new Object[]{1L, "Anna", "+374 99 000112"});
        PhoneContactsProvider.rows.add(new Object[]{2L, "Bob", "+374 99 000222"});
        Robolectric.setupContentProvider(PhoneContactsProvider.class, "com.android.contacts");
        ContactService contacts = App.getInstance().getContactService();
        StorageService storage = App.getInstance().getStorageService();

        contacts.reloadContacts();
        assertEquals(2, storage.getContacts().size());
        assertEquals(2, storage.getContactById(1L).getNumbers().size());
        assertEquals(0, contacts.getZangiContactsCount());

        // The number is passed without the leading plus yet is found under "+37499000222", and
        // only that contact is marked.
        contacts.addZangiNumbers(Arrays.asList("37499000222"));
        assertEquals(1, contacts.getZangiContactsCount());
        assertTrue(storage.getContact("+37499000222").isZangi());
        assertFalse(storage.getContact("+37499000111").isZangi());

        // a contact deleted from the phone goes; the other keeps its mark
        PhoneContactsProvider.rows.remove(0);
        // The list shifts after each removal, so removing index 0 twice takes both of Anna's rows
        // and leaves only Bob.
        PhoneContactsProvider.rows.remove(0);
        contacts.reloadContacts();
        assertNull(storage.getContactById(1L));
        assertEquals(1, contacts.getZangiContactsCount());
    }
}
