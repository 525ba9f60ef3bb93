/*
 * Reads and writes rows of the blocked_numbers table in the shared DatabaseHelper database,
 * turning each row into a ZangiBlockNumber with an id, a number and an ext_field value. Each
 * public method fetches a readable or writable database into the db field just before using it, so
 * the field holds whichever handle the last call obtained. Reads map cursor rows through
 * toBlockedNumber. Writes build ContentValues through toContentValues. Write failures that throw
 * are logged, not passed to the caller.
 */
package com.zalrebex.zangi.core.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.database.DatabaseHelper;
import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber;
import com.zalrebex.zangi.core.util.ContactUtils;
import com.zalrebex.zangi.core.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class BlockedNumbersDao {
    private static final String TAG = BlockedNumbersDao.class.getSimpleName();
    private Context context;
    private SQLiteDatabase db;

    public BlockedNumbersDao(Context context) {
        this.context = context;
    }

    /**
     * Projection used by getAll and getById; toBlockedNumber finds columns by name, so the order
     * here does not affect mapping.
     */
    public final String[] columns = {
            "id",
            "ext_field",
            "number",
    };

    /**
     * Maps the row the cursor is currently positioned on; the caller must have moved the cursor
     * onto a valid row first.
     */
    private ZangiBlockNumber toBlockedNumber(Cursor cursor) {
        ZangiBlockNumber blockNumber = new ZangiBlockNumber();
        int columnId;
        columnId = cursor.getColumnIndex("id");
        int columnExField = cursor.getColumnIndex("ext_field");
        int columnBlockNumber = cursor.getColumnIndex("number");
        blockNumber.setId(cursor.getLong(columnId));
        blockNumber.setBlockedExField(cursor.getString(columnExField));
        blockNumber.setBlockedNumber(cursor.getString(columnBlockNumber));
        return blockNumber;
    }

    /**
     * Returns every stored row, or an empty list when the table is empty; fillList closes the
     * cursor.
     */
    public List<ZangiBlockNumber> getAll() {
        List<ZangiBlockNumber> list = new ArrayList<>();
        db = DatabaseHelper.getInstance(context).getReadableDatabase();
        Cursor cursor = db.query("blocked_numbers", columns, null, null, null, null, null);
        fillList(list, cursor);
        return list;
    }

    /**
     * A null id or "wisp" in any letter case returns null without touching the database, and so
     * does any non-numeric string, because the id is placed directly into the where text and only
     * numeric input reaches the query. Only the first matching row is returned.
     */
    public ZangiBlockNumber getById(String contactJid) {
        ZangiBlockNumber number = null;
        if (contactJid == null || contactJid.equalsIgnoreCase("wisp")) {
            return number;
        }
        if (ContactUtils.isNumeric(contactJid)) {
            String where = "(" + "id" + " = " + contactJid + ")";
            db = DatabaseHelper.getInstance(context).getReadableDatabase();
            Cursor cursor = db.query("blocked_numbers", columns, where, null, null, null, null);
            if (cursor.moveToFirst()) {
                number = toBlockedNumber(cursor);
            }
            cursor.close();
        }
        return number;
    }

    /**
     * Walks from the first row until past the last, adding each mapped row, then closes the cursor
     * even when it held no rows; returns the same list it was given.
     */
    private List<ZangiBlockNumber> fillList(List<ZangiBlockNumber> list, Cursor cursor) {
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                list.add(toBlockedNumber(cursor));
                cursor.moveToNext();
            }
        }
        cursor.close();
        return list;
    }

    /**
     * The row id from db.insert is not read, so the caller cannot tell whether a row was added;
     * only thrown exceptions are logged.
     */
    public void insert(ZangiBlockNumber blockNumber) {
        try {
            db = DatabaseHelper.getInstance(context).getWritableDatabase();
            ContentValues values = toContentValues(blockNumber);
            db.insert("blocked_numbers", null, values);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * The id is included, so the stored row keeps the id already set on the object.
     */
    private ContentValues toContentValues(ZangiBlockNumber blockNumber) {
        ContentValues values = new ContentValues();
        values.put("id", blockNumber.getId());
        values.put("number", blockNumber.getBlockedNumber());
        values.put("ext_field", blockNumber.getBlockedExField());
        return values;
    }

    /**
     * Removes every row whose number equals the given string exactly; the value is bound as a
     * query argument.
     */
    public void deleteByNumber(String number) {
        try {
            db = DatabaseHelper.getInstance(context).getWritableDatabase();
            if (db != null) {
                db.delete("blocked_numbers", "number" + " = ?", new String[]{number});
                Logger.error(TAG, "!!!!!Delete Recent" + number);
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Empties the whole table; a thrown exception is logged and the method returns normally.
     */
    public void deleteAll() {
        try {
            db = DatabaseHelper.getInstance(context).getWritableDatabase();
            if (db != null) {
                db.delete("blocked_numbers", null, null);
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }
}
