/*
 * A single SQLite database file shared by the app's stores, opened through one lazily created
 * helper. On first open, onCreate runs each statement of TABLES in array order. The tables cover
 * messages and their older chat history, conversations, groups and members, blocked numbers,
 * contacts and numbers, and profiles, recents, settings, mute items and links. Every store gets
 * its connection through getInstance, so they all share the same open database.
 */
package com.zalrebex.zangi.core.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalrebex.zangi.core.util.Logger;

/**
 * The app's one SQLite database, holding every table the DAOs and stores read and write.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = DatabaseHelper.class.getSimpleName();
    private static final String DATABASE_NAME = "zangi.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file. Because onUpgrade runs
     * no statement, raising it alone leaves the tables of an existing database as they were.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Written and read only inside the synchronized getInstance, so concurrent first calls still
     * build one helper.
     */
    private static DatabaseHelper instance;

    /**
     * execSQL runs one statement per call, so each entry holds exactly one. Each index comes after
     * its table in the array because it needs that table to exist. The unique index on
     * contact_numbers (contact_ext_id, number) is what lets ContactStore's CONFLICT_REPLACE
     * inserts replace the row for the same contact and number instead of adding a second one.
     */
    private static final String[] TABLES = {
            "CREATE TABLE message (message_id INTEGER PRIMARY KEY AUTOINCREMENT, chatWith TEXT, date INTEGER,"
                    + " msgFrom TEXT, msgTo TEXT, message_msg TEXT, extra TEXT, info TEXT, type INTEGER DEFAULT 0,"
                    + " file_size INTEGER DEFAULT 0, file_duration INTEGER DEFAULT 0, msgId TEXT,"
                    + " isDelivered INTEGER DEFAULT 0, isIncoming INTEGER DEFAULT 0, isUnread INTEGER DEFAULT 0,"
                    + " status INTEGER DEFAULT 0, isGroup INTEGER DEFAULT 0, seen INTEGER DEFAULT 0,"
                    + " seenDelivered INTEGER DEFAULT 0, conv_id INTEGER, file_path TEXT)",
            "CREATE INDEX message_chat ON message (chatWith)",
            "CREATE INDEX message_msg_id ON message (msgId)",
            // the chat history of older versions, read once by MessageStorage.getChatHistory
            "CREATE TABLE zibil_conversations (_id INTEGER PRIMARY KEY AUTOINCREMENT, msgId TEXT, date INTEGER,"
                    + " chatWith TEXT, msgFrom TEXT, msgTo TEXT, message TEXT, extra TEXT, info TEXT, type INTEGER DEFAULT 0,"
                    + " file_size INTEGER DEFAULT 0, file_duration INTEGER DEFAULT 0, isDelivered INTEGER DEFAULT 0,"
                    + " isUnread INTEGER DEFAULT 0, status INTEGER DEFAULT 0, isIncoming INTEGER DEFAULT 0,"
                    + " isGroup INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, seenDelivered INTEGER DEFAULT 0)",
            "CREATE TABLE t_conversation (c_conversation_id INTEGER PRIMARY KEY AUTOINCREMENT, c_incomplete_text TEXT,"
                    + " c_background TEXT, c_last_message_id INTEGER, c_last_update_date INTEGER, c_group_id INTEGER,"
                    + " c_conversation_jid TEXT)",
            "CREATE TABLE t_group (g_group_id INTEGER PRIMARY KEY AUTOINCREMENT, g_name TEXT, g_uid TEXT,"
                    + " g_state INTEGER DEFAULT 0, g_status INTEGER DEFAULT 0, g_members INTEGER DEFAULT 0, g_avatar TEXT,"
                    + " g_type INTEGER DEFAULT 0)",
            "CREATE TABLE t_chat_members (m_id INTEGER PRIMARY KEY AUTOINCREMENT, m_chatjid TEXT, m_memberjid TEXT,"
                    + " m_memberrole INTEGER DEFAULT 0, m_member_group_id INTEGER, m_member_chat_uid TEXT)",
            "CREATE TABLE blocked_numbers (id INTEGER PRIMARY KEY, ext_field TEXT, number TEXT)",

            // ContactStore's tables
            "CREATE TABLE contacts (ext_id INTEGER PRIMARY KEY, name TEXT)",
            "CREATE TABLE contact_numbers (id INTEGER PRIMARY KEY AUTOINCREMENT, contact_ext_id INTEGER,"
                    + " number TEXT, full_number TEXT, is_zangi INTEGER DEFAULT 0, is_favorite INTEGER DEFAULT 0)",
            "CREATE UNIQUE INDEX contact_numbers_contact_number ON contact_numbers (contact_ext_id, number)",
            "CREATE INDEX contact_numbers_full_number ON contact_numbers (full_number)",

            // The tables of ProfileStore, RecentStore, SettingStore, AttachmentStore (mute_items) and LinkStore (table_links)
            "CREATE TABLE profiles (profile_id INTEGER PRIMARY KEY AUTOINCREMENT, profile_number TEXT UNIQUE,"
                    + " profile_first_name TEXT, profile_last_name TEXT, profile_img TEXT, profile_state INTEGER DEFAULT 0,"
                    + " profile_cont_ext_id INTEGER)",
            "CREATE TABLE recents (recent_id INTEGER PRIMARY KEY AUTOINCREMENT, recent_number TEXT, recent_name TEXT,"
                    + " recent_date INTEGER DEFAULT 0, recent_duration INTEGER DEFAULT 0, recent_type TEXT)",
            "CREATE TABLE settings (setting_key TEXT PRIMARY KEY, setting_value TEXT)",
            "CREATE TABLE mute_items (mute_item_id INTEGER PRIMARY KEY AUTOINCREMENT, mute_item_strid TEXT UNIQUE,"
                    + " mute_item_type TEXT, mute_item_till INTEGER DEFAULT 0)",
            "CREATE TABLE table_links (table_links_id INTEGER PRIMARY KEY AUTOINCREMENT, table_links_link_id TEXT,"
                    + " table_links_msg_id TEXT, table_links_url TEXT, table_links_chat TEXT)",
            "CREATE INDEX table_links_msg ON table_links (table_links_msg_id)",

    };

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context, so the helper never holds a screen. The context
            // passed on later calls is ignored.
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private DatabaseHelper(Context context) {
        // A null cursor factory makes queries return the default SQLite cursors.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * SQLiteOpenHelper calls this only when the database file has no schema yet, inside a
     * transaction. If any statement fails, none of the tables is kept and the next open tries
     * again.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String sql : TABLES) {
            // A malformed statement throws SQLException here, which ends the creation for that
            // open.
            db.execSQL(sql);
        }
        Logger.info(TAG, "database created");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
