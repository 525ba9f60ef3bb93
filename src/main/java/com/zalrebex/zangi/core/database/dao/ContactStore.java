package com.zalrebex.zangi.core.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.database.DatabaseHelper;
import com.zalrebex.zangi.core.enums.ContactType;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiFavoriteNumber;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneNumbers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Stores contacts in "contacts" (keyed by the address-book id, ext_id) and their numbers in
 * "contact_numbers" (each row holds its contact's ext_id and whether the number is a registered
 * user of the service and a favourite). Contacts are returned with their numbers.
 */
public class ContactStore {
    private static final String TAG = ContactStore.class.getSimpleName();
    // the int type of getContactsByType and searchContacts: 1 = the service's users only, else all
    private static final int TYPE_ZANGI = 1;

    private Context context;

    public ContactStore(Context context) {
        this.context = context;
    }

    public final String[] contactColumns = {
            "ext_id",
            "name"
    };

    public final String[] numberColumns = {
            "contact_ext_id",
            "number",
            "full_number",
            "is_zangi",
            "is_favorite"
    };

    /**
     * All contacts, sorted by name.
     */
    public List<ZangiContact> getContacts() {
        return new ArrayList<>(getContactsByType(0));
    }

    /**
     * Type 1 gives the contacts that have a number of a registered user; any other value gives
     * all contacts.
     */
    public TreeSet<ZangiContact> getContactsByType(int type) {
        String where = type == TYPE_ZANGI ? "ext_id IN (SELECT contact_ext_id FROM contact_numbers WHERE is_zangi = 1)" : null;
        return new TreeSet<>(queryContacts(where, null));
    }

    public List<ZangiContact> getRegisteredContacts() {
        return new ArrayList<>(getContactsByType(TYPE_ZANGI));
    }

    /**
     * Contacts whose name, or a word of it, starts with pattern, ignoring case ("an" finds "Anna"
     * and "Mary Ann"). With all, contacts with a number containing pattern are found too. Type 1
     * keeps the contacts that have a registered user's number. An empty pattern matches every
     * contact. The result is sorted by name.
     */
    public List<ZangiContact> searchContacts(String pattern, int type, boolean all) {
        StringBuilder where = new StringBuilder("1 = 1");
        List<String> args = new ArrayList<>();
        if (pattern != null && !pattern.trim().isEmpty()) {
            String escaped = pattern.trim().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
            where.append(" AND (name LIKE ? ESCAPE '\\' OR name LIKE ? ESCAPE '\\'");
            args.add(escaped + "%");
            args.add("% " + escaped + "%");
            if (all) {
                where.append(" OR ext_id IN (SELECT contact_ext_id FROM contact_numbers"
                        + " WHERE number LIKE ? ESCAPE '\\' OR full_number LIKE ? ESCAPE '\\')");
                args.add("%" + escaped + "%");
                args.add("%" + escaped + "%");
            }
            where.append(")");
        }
        if (type == TYPE_ZANGI) {
            where.append(" AND ext_id IN (SELECT contact_ext_id FROM contact_numbers WHERE is_zangi = 1)");
        }
        return new ArrayList<>(new TreeSet<>(queryContacts(where.toString(), args.toArray(new String[0]))));
    }

    /**
     * The favourite numbers, of registered users only for ContactType.ZANGI, sorted by contact
     * name.
     */
    public TreeSet<ZangiFavoriteNumber> getFavoriteNumbers(ContactType contactType) {
        TreeSet<ZangiFavoriteNumber> favorites = new TreeSet<>();
        String sql = "SELECT n.contact_ext_id, n.number, n.full_number, n.is_zangi, n.is_favorite, c.name"
                + " FROM contact_numbers n LEFT JOIN contacts c ON c.ext_id = n.contact_ext_id"
                + " WHERE n.is_favorite = ?" + (contactType == ContactType.ZANGI ? " AND n.is_zangi = ?" : "");
        String[] args = contactType == ContactType.ZANGI ? new String[]{"1", "1"} : new String[]{"1"};
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
            cursor = db.rawQuery(sql, args);
            while (cursor.moveToNext()) {
                ZangiFavoriteNumber favorite = new ZangiFavoriteNumber(cursor.getString(cursor.getColumnIndex("name")));
                fillNumber(favorite, cursor);
                favorites.add(favorite);
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return favorites;
    }

    /**
     * The contact owning the number, matched on the number as written or on its international
     * form ("+37499123456" and "37499123456" find a number stored with full number
     * "37499123456"). Null when no contact has it.
     */
    public ZangiContact getContact(String number) {
        if (number == null) {
            return null;
        }
        return firstContact("ext_id IN (SELECT contact_ext_id FROM contact_numbers WHERE number = ? OR full_number = ?)",
                new String[]{number, withoutPlus(number)});
    }

    /**
     * Every stored number, or the registered users' numbers only for ContactType.ZANGI.
     */
    public List<ZangiNumber> getNumbers(ContactType contactType) {
        if (contactType == ContactType.ZANGI) {
            return queryNumbers("is_zangi = ?", new String[]{"1"});
        }
        return queryNumbers(null, null);
    }

    public ZangiContact getContactById(Long id) {
        if (id == null) {
            return null;
        }
        return firstContact("ext_id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * A user of the service is known by the digits of their number in international form, so
     * user 37499123456 is the contact owning a number with that full number.
     */
    public ZangiContact getContactByUserId(Long userId) {
        if (userId == null) {
            return null;
        }
        return firstContact("ext_id IN (SELECT contact_ext_id FROM contact_numbers WHERE full_number = ?)",
                new String[]{String.valueOf(userId)});
    }

    /**
     * Saves every contact in one transaction; see saveContact.
     */
    public void saveContacts(Collection<ZangiContact> contacts, boolean isSync) {
        if (contacts == null) {
            return;
        }
        SQLiteDatabase db = null;
        try {
            db = DatabaseHelper.getInstance(context).getWritableDatabase();
            db.beginTransaction();
            for (ZangiContact contact : contacts) {
                writeContact(db, contact, isSync, true);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }
        }
    }

    /**
     * Rewrites a stored contact's name and numbers. A contact that is not stored is left out.
     * isSync has the meaning it has for saveContact.
     */
    public void updateContact(ZangiContact contact, boolean isSync) {
        writeInTransaction(contact, isSync, false);
    }

    /**
     * Stores the contact, replacing a stored one with its ext id, and its numbers, which replace
     * the stored ones. A save from the address-book sync (isSync) keeps the registered-user and
     * favourite marks of the numbers the contact already had, since the address book knows
     * neither; other saves store the numbers as given. A contact without an ext id is not stored.
     */
    public void saveContact(ZangiContact contact, boolean isSync) {
        writeInTransaction(contact, isSync, true);
    }

    /**
     * Inserts the number, or replaces the stored row for the same contact and number.
     */
    public void saveNumber(ZangiNumber number) {
        if (number == null || number.getNumber() == null) {
            return;
        }
        SQLiteDatabase db = null;
        try {
            db = DatabaseHelper.getInstance(context).getWritableDatabase();
            db.beginTransaction();
            deleteNumber(db, number);
            db.insert("contact_numbers", null, toContentValues(number, number.getContactExtId()));
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }
        }
    }

    /**
     * Removes the number from its contact (or from the numbers stored without a contact).
     */
    public void deleteNumber(ZangiNumber number) {
        if (number == null || number.getNumber() == null) {
            return;
        }
        try {
            deleteNumber(DatabaseHelper.getInstance(context).getWritableDatabase(), number);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    private void deleteNumber(SQLiteDatabase db, ZangiNumber number) {
        if (number.getContactExtId() == null) {
            db.delete("contact_numbers", "contact_ext_id IS NULL AND number = ?", new String[]{number.getNumber()});
        } else {
            db.delete("contact_numbers", "contact_ext_id = ? AND number = ?",
                    new String[]{String.valueOf(number.getContactExtId()), number.getNumber()});
        }
    }

    /**
     * The first stored number equal to value as written or in international form; null if none.
     */
    public ZangiNumber getNumberByValue(String value) {
        if (value == null) {
            return null;
        }
        List<ZangiNumber> numbers = queryNumbers("number = ? OR full_number = ?", new String[]{value, withoutPlus(value)});
        return numbers.isEmpty() ? null : numbers.get(0);
    }

    /**
     * Deletes the contacts owning the number of a jid such as "37499123456@msg.example".
     */
    public void deleteContactByJid(String jid) {
        String number = PhoneNumbers.stripMsgDomain(jid);
        if (number == null) {
            return;
        }
        Cursor cursor = null;
        List<Long> ids = new ArrayList<>();
        try {
            SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
            cursor = db.query(true, "contact_numbers", new String[]{"contact_ext_id"},
                    "contact_ext_id IS NOT NULL AND (number = ? OR full_number = ?)",
                    new String[]{number, withoutPlus(number)}, null, null, null, null);
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        for (Long id : ids) {
            deleteContactById(id);
        }
    }

    public void deleteContact(ZangiContact contact) {
        if (contact != null) {
            deleteContactById(contact.getExtId());
        }
    }

    /**
     * Deletes the contact and its numbers.
     */
    public void deleteContactById(Long contactId) {
        if (contactId == null) {
            return;
        }
        SQLiteDatabase db = null;
        try {
            db = DatabaseHelper.getInstance(context).getWritableDatabase();
            db.beginTransaction();
            String[] args = {String.valueOf(contactId)};
            db.delete("contact_numbers", "contact_ext_id = ?", args);
            db.delete("contacts", "ext_id = ?", args);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }
        }
    }

    /**
     * Deletes every contact and every number.
     */
    public void clearContacts() {
        SQLiteDatabase db = null;
        try {
            db = DatabaseHelper.getInstance(context).getWritableDatabase();
            db.beginTransaction();
            db.delete("contact_numbers", null, null);
            db.delete("contacts", null, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }
        }
    }

    private void writeInTransaction(ZangiContact contact, boolean isSync, boolean insert) {
        SQLiteDatabase db = null;
        try {
            db = DatabaseHelper.getInstance(context).getWritableDatabase();
            db.beginTransaction();
            writeContact(db, contact, isSync, insert);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }
        }
    }

    /**
     * Writes the contact row (inserting or replacing it when insert, else updating only a stored
     * row) and then replaces its numbers. Runs inside the caller's transaction.
     */
    private void writeContact(SQLiteDatabase db, ZangiContact contact, boolean isSync, boolean insert) {
        if (contact == null || contact.getExtId() == null) {
            Logger.warn(TAG, "contact without ext id not stored");
            return;
        }
        String[] idArgs = {String.valueOf(contact.getExtId())};
        ContentValues values = new ContentValues();
        values.put("ext_id", contact.getExtId());
        values.put("name", contact.getName());
        if (insert) {
            db.insertWithOnConflict("contacts", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } else if (db.update("contacts", values, "ext_id = ?", idArgs) == 0) {
            Logger.warn(TAG, "update of a contact that is not stored: " + contact.getExtId());
            return;
        }

        Map<String, ZangiNumber> stored = new HashMap<>();
        if (isSync) {
            for (ZangiNumber number : queryNumbers(db, "contact_ext_id = ?", idArgs)) {
                stored.put(number.getNumber(), number);
            }
        }
        db.delete("contact_numbers", "contact_ext_id = ?", idArgs);
        for (ZangiNumber number : contact.getNumbers()) {
            if (number == null || number.getNumber() == null) {
                continue;
            }
            ZangiNumber old = stored.get(number.getNumber());
            if (old != null) {
                number.setZangi(number.isZangi() || old.isZangi());
                number.setFavorite(number.isFavorite() || old.isFavorite());
            }
            number.setContactExtId(contact.getExtId());
            db.insertWithOnConflict("contact_numbers", null, toContentValues(number, contact.getExtId()),
                    SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    private ContentValues toContentValues(ZangiNumber number, Long contactExtId) {
        ContentValues values = new ContentValues();
        values.put("contact_ext_id", contactExtId);
        values.put("number", number.getNumber());
        values.put("full_number", number.getFullNumber());
        values.put("is_zangi", number.isZangi() ? 1 : 0);
        values.put("is_favorite", number.isFavorite() ? 1 : 0);
        return values;
    }

    private ZangiContact firstContact(String where, String[] args) {
        List<ZangiContact> contacts = queryContacts(where, args);
        return contacts.isEmpty() ? null : contacts.get(0);
    }

    /**
     * Reads the matching contacts, then all their numbers with one query.
     */
    private List<ZangiContact> queryContacts(String where, String[] args) {
        Map<Long, ZangiContact> contacts = new LinkedHashMap<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
            cursor = db.query("contacts", contactColumns, where, args, null, null, "ext_id");
            while (cursor.moveToNext()) {
                ZangiContact contact = new ZangiContact();
                contact.setExtId(cursor.getLong(cursor.getColumnIndex("ext_id")));
                contact.setName(cursor.getString(cursor.getColumnIndex("name")));
                contacts.put(contact.getExtId(), contact);
            }
            cursor.close();
            cursor = null;
            if (!contacts.isEmpty()) {
                String numberWhere = "contact_ext_id IN (SELECT ext_id FROM contacts" + (where == null ? "" : " WHERE " + where) + ")";
                for (ZangiNumber number : queryNumbers(db, numberWhere, args)) {
                    ZangiContact contact = contacts.get(number.getContactExtId());
                    if (contact != null) {
                        contact.getNumbers().add(number);
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return new ArrayList<>(contacts.values());
    }

    private List<ZangiNumber> queryNumbers(String where, String[] args) {
        try {
            return queryNumbers(DatabaseHelper.getInstance(context).getReadableDatabase(), where, args);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
            return new ArrayList<>();
        }
    }

    private List<ZangiNumber> queryNumbers(SQLiteDatabase db, String where, String[] args) {
        List<ZangiNumber> numbers = new ArrayList<>();
        Cursor cursor = db.query("contact_numbers", numberColumns, where, args, null, null, "id");
        try {
            while (cursor.moveToNext()) {
                ZangiNumber number = new ZangiNumber();
                fillNumber(number, cursor);
                numbers.add(number);
            }
        } finally {
            cursor.close();
        }
        return numbers;
    }

    private void fillNumber(ZangiNumber number, Cursor cursor) {
        int extIdColumn = cursor.getColumnIndex("contact_ext_id");
        number.setContactExtId(cursor.isNull(extIdColumn) ? null : cursor.getLong(extIdColumn));
        number.setNumber(cursor.getString(cursor.getColumnIndex("number")));
        number.setFullNumber(cursor.getString(cursor.getColumnIndex("full_number")));
        number.setZangi(cursor.getInt(cursor.getColumnIndex("is_zangi")) == 1);
        number.setFavorite(cursor.getInt(cursor.getColumnIndex("is_favorite")) == 1);
    }

    private static String withoutPlus(String number) {
        return number.startsWith("+") ? number.substring(1) : number;
    }
}
