package com.zalrebex.zangi.core.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.database.DatabaseHelper;
import com.zalrebex.zangi.core.model.attachment.Attachment;
import com.zalrebex.zangi.core.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Conversation mute settings in "mute_items", one row per strid. Every column carries the
 * "mute_item_" prefix because ConversationStore reads them from a row joined with t_conversation,
 * t_group and message.
 */
public class AttachmentStore {
    private static final String TAG = AttachmentStore.class.getSimpleName();
    private Context context;

    public AttachmentStore(Context context) {
        this.context = context;
    }

    /**
     * Replaces the stored item with the same strid. Returns false for an item without a strid or
     * when nothing was stored.
     */
    public boolean saveAttachment(Attachment attachment) {
        if (attachment == null || attachment.getStrid() == null || attachment.getStrid().isEmpty()) {
            return false;
        }
        try {
            SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("mute_item_strid", attachment.getStrid());
            values.put("mute_item_type", attachment.getMuteType() == null ? null : attachment.getMuteType().name());
            values.put("mute_item_till", attachment.getMuteTill());
            return db.insertWithOnConflict("mute_items", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
        return false;
    }

    /**
     * Returns true when a row with the item's strid was removed.
     */
    public boolean deleteAttachment(Attachment attachment) {
        if (attachment == null || attachment.getStrid() == null) {
            return false;
        }
        try {
            SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
            return db.delete("mute_items", "mute_item_strid = ?", new String[]{attachment.getStrid()}) > 0;
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
        return false;
    }

    /**
     * The item that applies to a conversation jid: the one whose strid starts the jid, as in
     * ConversationStore's join, the longest such strid when several do. Returns null when none
     * does.
     */
    public Attachment getAttachment(String jid) {
        if (jid == null) {
            return null;
        }
        List<Attachment> list = query("substr(?, 1, length(mute_item_strid)) = mute_item_strid",
                new String[]{jid}, "length(mute_item_strid) DESC");
        return list.isEmpty() ? null : list.get(0);
    }

    public List<Attachment> getAttachments() {
        return query(null, null, "mute_item_id");
    }

    private List<Attachment> query(String where, String[] args, String orderBy) {
        List<Attachment> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
            cursor = db.query("mute_items", null, where, args, null, null, orderBy);
            while (cursor.moveToNext()) {
                list.add(new Attachment(cursor));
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
