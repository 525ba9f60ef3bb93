package com.zalrebex.zangi.core.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.database.DatabaseHelper;
import com.zalrebex.zangi.core.model.sms.links.MessageLink;
import com.zalrebex.zangi.core.util.Logger;

/**
 * The links found in messages, in "table_links". Each row also keeps the chat of its message,
 * looked up in "message" when the link is saved, so deleteLinks still finds a chat's links after
 * its messages are gone (DataManager.deleteChat removes the messages first).
 */
public class LinkStore {
    private static final String TAG = LinkStore.class.getSimpleName();
    private static final String[] COLUMNS = {
            "table_links_link_id",
            "table_links_msg_id",
            "table_links_url"
    };
    private Context context;

    public LinkStore(Context context) {
        this.context = context;
    }

    /**
     * The first link saved for the message, or null when it has none.
     */
    public MessageLink getLink(String msgId) {
        if (msgId == null) {
            return null;
        }
        MessageLink link = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
            cursor = db.query("table_links", COLUMNS, "table_links_msg_id = ?", new String[]{msgId},
                    null, null, "table_links_id", "1");
            if (cursor.moveToFirst()) {
                link = new MessageLink(cursor);
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return link;
    }

    /**
     * Removes the links of every message of the chat.
     */
    public void deleteLinks(String chat) {
        delete("table_links_chat = ?", chat);
    }

    /**
     * Removes the links of one message.
     */
    public void removeLinks(String msgId) {
        delete("table_links_msg_id = ?", msgId);
    }

    private void delete(String where, String arg) {
        if (arg == null) {
            return;
        }
        try {
            SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
            db.delete("table_links", where, new String[]{arg});
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    public void saveLink(MessageLink link) {
        if (link == null) {
            return;
        }
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
            String chat = null;
            if (link.getMsgId() != null) {
                cursor = db.query("message", new String[]{"chatWith"}, "msgId = ?", new String[]{link.getMsgId()},
                        null, null, null, "1");
                if (cursor.moveToFirst()) {
                    chat = cursor.getString(0);
                }
            }
            ContentValues values = new ContentValues();
            values.put("table_links_link_id", link.getLinkId());
            values.put("table_links_msg_id", link.getMsgId());
            values.put("table_links_url", link.getUrl());
            values.put("table_links_chat", chat);
            db.insert("table_links", null, values);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Rewrites the URL of the row with the link's id.
     */
    public void updateLink(MessageLink link) {
        if (link == null || link.getLinkId() == null) {
            return;
        }
        try {
            SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("table_links_url", link.getUrl());
            db.update("table_links", values, "table_links_link_id = ?", new String[]{link.getLinkId()});
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }
}
