/*
 * Stores and reads the call log through the shared DatabaseHelper. Every read goes through the
 * private query helper, which applies one ordering and turns each row into a RecentItem with
 * toRecent. Each method that touches the database catches and logs any exception, so a failure
 * comes back as false, an empty list or null, and nothing is thrown to the caller.
 */
package com.zalrebex.zangi.core.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.database.DatabaseHelper;
import com.zalrebex.zangi.core.model.recent.RecentItem;
import com.zalrebex.zangi.core.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The call log in "recents", one row per call. Lists come newest first; the call type is stored
 * by its enum name.
 */
public class RecentStore {
    private static final String TAG = RecentStore.class.getSimpleName();
    /**
     * Rows with the same recent_date put the higher recent_id first; getRecent relies on this
     * order with a limit of one to pick the newest call.
     */
    private static final String NEWEST_FIRST = "recent_date DESC, recent_id DESC";
    private static final String[] COLUMNS = {
            "recent_number",
            "recent_name",
            "recent_date",
            "recent_duration",
            "recent_type"
    };
    private Context context;

    public RecentStore(Context context) {
        this.context = context;
    }

    private RecentItem toRecent(Cursor cursor) {
        RecentItem recent = new RecentItem();
        recent.setNumber(cursor.getString(cursor.getColumnIndex("recent_number")));
        recent.setName(cursor.getString(cursor.getColumnIndex("recent_name")));
        recent.setDate(cursor.getLong(cursor.getColumnIndex("recent_date")));
        recent.setDuration(cursor.getLong(cursor.getColumnIndex("recent_duration")));
        String type = cursor.getString(cursor.getColumnIndex("recent_type"));
        // Matched by name rather than with valueOf, so a null or unknown stored type leaves the
        // type unset instead of throwing.
        for (RecentItem.CallType value : RecentItem.CallType.values()) {
            if (value.name().equals(type)) {
                recent.setType(value);
            }
        }
        return recent;
    }

    /**
     * Returns false when nothing was stored.
     */
    public boolean saveRecent(RecentItem recent) {
        if (recent == null) {
            return false;
        }
        try {
            SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("recent_number", recent.getNumber());
            values.put("recent_name", recent.getName());
            values.put("recent_date", recent.getDate());
            values.put("recent_duration", recent.getDuration());
            // A null type is written as SQL NULL, which toRecent reads back as no match, and
            // getMissedRecents never returns such a row.
            values.put("recent_type", recent.getType() == null ? null : recent.getType().name());
            // insert returns -1 when the row could not be added, so true means a row id came back.
            return db.insert("recents", null, values) != -1;
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
        // Reached only after an exception was logged.
        return false;
    }

    /**
     * Removes every call with this number.
     */
    public void deleteRecent(String number) {
        if (number == null) {
            return;
        }
        try {
            SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
            // A number with no rows is not an error; delete just affects zero rows.
            db.delete("recents", "recent_number = ?", new String[]{number});
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    public void clearRecents() {
        try {
            SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
            // A null where clause removes every row of the table.
            db.delete("recents", null, null);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    public List<RecentItem> getRecents() {
        return query(null, null, null);
    }

    public List<RecentItem> getMissedRecents() {
        // Compared with the enum name that saveRecent writes.
        return query("recent_type = ?", new String[]{RecentItem.CallType.MISSED.name()}, null);
    }

    /**
     * The newest call with this number, or null when there is none.
     */
    public RecentItem getRecent(String jid) {
        if (jid == null) {
            return null;
        }
        // jid is matched exactly against recent_number.
        List<RecentItem> list = query("recent_number = ?", new String[]{jid}, "1");
        return list.isEmpty() ? null : list.get(0);
    }

    private List<RecentItem> query(String where, String[] args, String limit) {
        List<RecentItem> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
            // A null limit returns all matching rows.
            cursor = db.query("recents", COLUMNS, where, args, null, null, NEWEST_FIRST, limit);
            while (cursor.moveToNext()) {
                list.add(toRecent(cursor));
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }
}
