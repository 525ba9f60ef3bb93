/*
 * Reads and writes rows of the t_conversation table and turns them into Conversation objects for
 * chat lists. Lookups join each row with its group and its last message, load group members
 * through GroupMembersDao, and then fill a display name, number and date with fillGroupInfo or
 * fillContactInfo, depending on whether group info is present. getConversation doubles as
 * get-or-create: when no row matches a jid it builds a new Conversation and inserts it, optionally
 * linking a group found by that jid. Most methods fetch a fresh handle from DatabaseHelper into
 * the shared db field, while the overloads that take an SQLiteDatabase use only the handle given.
 * Failures are logged and turn into null, an empty or partial list, or a silent no-op rather than
 * exceptions.
 */
package com.zalrebex.zangi.core.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.App;
import com.zalrebex.zangi.core.database.DatabaseHelper;
import com.zalrebex.zangi.core.model.attachment.Attachment;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneNumbers;
import com.zalrebex.zangi.core.util.PhoneUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ConversationStore {
    /**
     * Shared handle that each method fetching one from DatabaseHelper overwrites before using it,
     * so no method depends on a value left by an earlier call; the overloads taking an
     * SQLiteDatabase never touch it.
     */
    private SQLiteDatabase db;
    private GroupsDao groupsDao;
    private GroupMembersDao membersDao;
    private MessageStorage messageStorage;
    private Context context;

    private static final String TAG = ConversationStore.class.getSimpleName();

    /**
     * Only t_conversation columns, used by the getConversation overload that queries through a
     * given database. Group and message tables are not joined there, so group info is loaded by id
     * afterwards and members are not loaded at all.
     */
    public final String[] columns = new String[]{"c_conversation_id",
            "c_incomplete_text", "c_background",
            "c_last_message_id", "c_last_update_date",
            "c_group_id", "c_conversation_jid"};

    /**
     * Each store builds its own DAOs from the same context; the database itself is obtained per
     * call, not here.
     */
    public ConversationStore(Context context) {
        this.context = context;
        groupsDao = new GroupsDao(context);
        messageStorage = new MessageStorage(context);
        membersDao = new GroupMembersDao(context);
    }

    /**
     * Get-or-create by jid: returns the matching conversation with its group and members, or a
     * newly inserted one. It returns null only when the database or cursor is unavailable or an
     * exception is thrown before a Conversation is created.
     */
    public Conversation getConversation(String jid, boolean saveInDB) {
        Cursor cursor = null;
        Conversation conversation = null;
        try {
            db = DatabaseHelper.getInstance(context).getReadableDatabase();
            if (db == null) {
                return conversation;
            }
            String sql = "SELECT * FROM t_conversation LEFT OUTER JOIN t_group ON c_group_id = g_group_id" +
                    " LEFT OUTER JOIN message ON c_last_message_id = message_id" +
                    " WHERE c_conversation_jid =? ORDER BY c_last_update_date DESC ";
            // String.valueOf turns a null jid into the text "null", so the query then looks for
            // that literal jid rather than failing.
            cursor = db.rawQuery(sql, new String[]{String.valueOf(jid)});
            if (cursor == null) {
                return conversation;
            }

            // If several rows share the jid, the descending order makes moveToFirst pick the most
            // recently updated one.
            if (cursor.moveToFirst()) {
                conversation = new Conversation(cursor);
                // The group loaded by id, with its members, replaces whatever Conversation(cursor)
                // built from the joined columns.
                if (conversation.getGroupId() != null) {
                    conversation.setGroupInfo(groupsDao.getById(conversation.getGroupId()));
                    conversation.getGroupInfo().setMembers(membersDao.getByGroupId(conversation.getGroupId()));
                }
            } else {
                conversation = new Conversation();
                conversation.setJid(jid);
                conversation.setIncompleteText("");
                // With saveInDB the group is looked up by jid. If that lookup yields null,
                // getGroupInfo().getId() throws inside insertConversation and is only logged. Nothing
                // is inserted, but the new Conversation is still returned.
                insertConversation(conversation, saveInDB);
            }
            // The finally block still closes the cursor on this and on every other return path.
            return conversation;
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return conversation;
    }

    /**
     * Same get-or-create as the overload above, but the read and the insert both go through the
     * caller's database, and the result carries no group members. A null database or a null cursor
     * gives null.
     */
    public Conversation getConversation(String jid, boolean saveInDB, SQLiteDatabase database) {
        Cursor cursor = null;
        Conversation conversation = null;
        try {
            if (database == null) {
                return conversation;
            }

            String whereString = "(c_conversation_jid = ?)";
            cursor = database.query("t_conversation", columns, whereString, new String[]{String.valueOf(jid)}, null, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    conversation = new Conversation(cursor);
                    if (conversation.getGroupId() != null) {
                        conversation.setGroupInfo(groupsDao.getById(conversation.getGroupId()));
                    }
                } else {
                    conversation = new Conversation();
                    conversation.setJid(jid);
                    conversation.setIncompleteText("");
                    insertConversation(conversation, saveInDB, database);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return conversation;
    }

    /**
     * Inserts one new row and writes its row id back into the conversation. The lock is this store
     * instance, so it only serializes the two insert overloads called on the same
     * ConversationStore.
     */
    public synchronized void insertConversation(Conversation conversation, boolean saveInDB) {
        if (conversation != null) {
            try {
                db = DatabaseHelper.getInstance(context).getWritableDatabase();
                if (saveInDB) {
                    // With saveInDB the group whose uid equals the jid is attached first, so the
                    // row carries its group id. Without it the row keeps whatever group id the
                    // conversation already holds.
                    conversation.setGroupInfo(groupsDao.getByUid(conversation.getJid()));
                    conversation.setGroupId(conversation.getGroupInfo().getId());
                }
                ContentValues contentValues = toContentValues(conversation);
                // SQLiteDatabase.insert returns -1 on failure instead of throwing, so a failed
                // insert leaves the conversation with id -1.
                long conversationId = db.insert("t_conversation", null, contentValues);
                conversation.setId(conversationId);
                Logger.debug("DB_INSERT_ID", "CONVERSATION_INSERT_ID" + conversationId);

            } catch (Exception e) {
                Logger.error(TAG, e.getMessage());
            }
        }
    }

    /**
     * Same insert on the caller's database. A null database throws at insert and the exception is
     * only logged, so the conversation id is left unchanged.
     */
    public synchronized void insertConversation(Conversation conversation, boolean saveInDB, SQLiteDatabase database) {
        if (conversation != null) {
            try {
                if (saveInDB) {
                    conversation.setGroupInfo(groupsDao.getByUid(conversation.getJid()));
                    conversation.setGroupId(conversation.getGroupInfo().getId());
                }
                ContentValues contentValues = toContentValues(conversation);
                long conversationId = database.insert("t_conversation", null, contentValues);
                conversation.setId(conversationId);
                Logger.debug("DB_INSERT_ID", "CONVERSATION_INSERT_ID" + conversationId);

            } catch (Exception e) {
                Logger.error(TAG, e.getMessage());
            }
        }
    }

    /**
     * c_conversation_id is left out so SQLite assigns the id on insert. The six columns written
     * are the non-id entries of columns.
     */
    private ContentValues toContentValues(Conversation conversation) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("c_incomplete_text", conversation.getIncompleteText());
        contentValues.put("c_background", conversation.getBackground());
        contentValues.put("c_last_message_id", conversation.getLastMessageId());
        contentValues.put("c_last_update_date", conversation.getLastUpdateDate());
        contentValues.put("c_group_id", conversation.getGroupId());
        contentValues.put("c_conversation_jid", conversation.getJid());
        return contentValues;
    }

    /**
     * Rewrites all six data columns of the row with the conversation's id, building the same
     * values as toContentValues. It returns false only for a null conversation and true otherwise,
     * including when the update is logged as failed.
     */
    public boolean updateConversation(Conversation conversation) {
        boolean updated = false;
        if (conversation == null) {
            return updated;
        }
        try {
            db = DatabaseHelper.getInstance(context).getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("c_incomplete_text", conversation.getIncompleteText());
            contentValues.put("c_background", conversation.getBackground());
            contentValues.put("c_last_message_id", conversation.getLastMessageId());
            contentValues.put("c_last_update_date", conversation.getLastUpdateDate());
            contentValues.put("c_group_id", conversation.getGroupId());
            contentValues.put("c_conversation_jid", conversation.getJid());
            // The id is embedded as a quoted literal; for example, id 42 gives the clause
            // c_conversation_id='42'.
            db.update("t_conversation", contentValues, "c_conversation_id='" + conversation.getId() + "'", null);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
        updated = true;
        return updated;
    }

    /**
     * Same update through the caller's database, with no result. A null conversation or database
     * throws inside the try and is only logged.
     */
    public void updateConversation(Conversation conversation, SQLiteDatabase database) {
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("c_incomplete_text", conversation.getIncompleteText());
            contentValues.put("c_background", conversation.getBackground());
            contentValues.put("c_last_message_id", conversation.getLastMessageId());
            contentValues.put("c_last_update_date", conversation.getLastUpdateDate());
            contentValues.put("c_group_id", conversation.getGroupId());
            contentValues.put("c_conversation_jid", conversation.getJid());
            database.update("t_conversation", contentValues, "c_conversation_id='"
                    + conversation.getId() + "'", null);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * A null where clause makes delete remove every conversation row. Group and message tables are
     * not touched here.
     */
    public void deleteAll() {
        try {
            db = DatabaseHelper.getInstance(context).getWritableDatabase();
            if (db == null) {
                return;
            }
            db.delete("t_conversation", null, null);

        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }


    /**
     * Lists every conversation, newest update first, each joined with its group, last message and
     * best-matching mute item, and with group members loaded. If an exception occurs part-way, the
     * rows added so far are returned.
     */
    public List<Conversation> getAllConversations() {
        Cursor cursor = null;
        List<Conversation> list = new ArrayList<>();

        try {
            db = DatabaseHelper.getInstance(context).getReadableDatabase();
            if (db == null) {
                return list;
            }
            // The configured zip code, empty when unset, is only passed on to the fill methods,
            // where it would reach getRealNumber only if a contact were present.
            String zipCode = App.getInstance().getConfigurationService().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "");

            // Of the mute items whose mute_item_strid is a prefix of the jid, only the longest joins,
            // so each conversation is listed once. LIKE is case-insensitive for ASCII, and any % or
            // _ inside mute_item_strid also acts as a wildcard.
            String sql = "SELECT * FROM t_conversation" +
                    " LEFT OUTER JOIN t_group ON c_group_id = g_group_id" +
                    " LEFT OUTER JOIN message ON c_last_message_id = message_id" +
                    " LEFT OUTER JOIN mute_items ON mute_item_id = (SELECT mute_item_id FROM mute_items" +
                    " WHERE c_conversation_jid like mute_item_strid || '%' ORDER BY length(mute_item_strid) DESC LIMIT 1)" +
                    " ORDER BY c_last_update_date DESC ";
            cursor = db.rawQuery(sql, null);

            // An empty table makes moveToFirst false, which yields an empty list.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // Conversation, ZangiMessage and Attachment are all built from the same joined
                    // row, so the cursor must not move between these constructors.
                    Conversation conversation = new Conversation(cursor);
                    ZangiMessage zangiMessage = new ZangiMessage(cursor);
                    conversation.setAttachment(new Attachment(cursor));
                    conversation.setLastMessage(zangiMessage);

                    // Non-null group info marks a group conversation; its members cost one extra
                    // query per group row.
                    if (conversation.getGroupInfo() != null) {
                        conversation.getGroupInfo().setMembers(membersDao.getByGroupId(conversation.getGroupId()));
                        fillGroupInfo(conversation, zipCode, zangiMessage);
                    } else {
                        fillContactInfo(conversation, zipCode, zangiMessage);
                    }
                    list.add(conversation);
                }
                while (cursor.moveToNext());

            }
            return list;
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * Runs the same query as getAllConversations but keeps only group conversations. Rows without
     * group info are read and dropped, so fillContactInfo is never called here.
     */
    public List<Conversation> getActiveConversations() {
        Cursor cursor = null;
        List<Conversation> list = new ArrayList<>();

        try {
            db = DatabaseHelper.getInstance(context).getReadableDatabase();
            if (db == null) {
                return list;
            }
            String zipCode = App.getInstance().getConfigurationService().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "");

            String sql = "SELECT * FROM t_conversation" +
                    " LEFT OUTER JOIN t_group ON c_group_id = g_group_id" +
                    " LEFT OUTER JOIN message ON c_last_message_id = message_id" +
                    " LEFT OUTER JOIN mute_items ON mute_item_id = (SELECT mute_item_id FROM mute_items" +
                    " WHERE c_conversation_jid like mute_item_strid || '%' ORDER BY length(mute_item_strid) DESC LIMIT 1)" +
                    " ORDER BY c_last_update_date DESC ";
            cursor = db.rawQuery(sql, null);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Conversation conversation = new Conversation(cursor);
                    ZangiMessage zangiMessage = new ZangiMessage(cursor);
                    conversation.setAttachment(new Attachment(cursor));
                    conversation.setLastMessage(zangiMessage);

                    if (conversation.getGroupInfo() != null) {
                        conversation.getGroupInfo().setMembers(membersDao.getByGroupId(conversation.getGroupId()));
                        fillGroupInfo(conversation, zipCode, zangiMessage);
                        list.add(conversation);
                    }
                } while (cursor.moveToNext());
            }
            return list;
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * Builds the display name from the jid with its message domain removed. For example, a
     * stripped jid of 12345 parses as a number and becomes +12345 for both name and number, Wisp
     * in any case becomes wisp and marks the conversation, and any other value such as alice is
     * used as it stands.
     */
    private void fillContactInfo(Conversation conversation, String zipCode, ZangiMessage zangiMessage) {
        String buddy = PhoneNumbers.stripMsgDomain(conversation.getJid());
        if (PhoneUtils.parseLong(buddy, -1L) != -1L) {
            buddy = "+" + buddy;
        } else if (buddy.equalsIgnoreCase("wisp")) {
            buddy = "wisp";
            conversation.setWisp(true);
        }

        // no contact is looked up, so name and number fall back to the buddy id
        ZangiContact contact = null;
        String name = contact == null ? buddy : contact.getName();
        String realNumber = contact == null ? buddy : contact.getRealNumber(buddy, zipCode);

        // With contact null, every branch below assigns name, so the display name equals buddy as
        // set above.
        if (PhoneUtils.parseLong(buddy, -1L) != -1L) {
            buddy = name;
        } else {
            if (contact == null) {
                buddy = name;
            } else {
                String status = String.valueOf(contact.getExtId());
                buddy = name;
            }
        }
        conversation.setDisplayName(buddy);
        conversation.setNumber(realNumber);
        // The date comes from the last message's time, so it follows the message rather than
        // c_last_update_date.
        conversation.setDate(new Date(zangiMessage.getTime()));
        conversation.setContactInfoLoaded(true);
    }

    /**
     * Precondition: conversation.getGroupInfo() is non-null, which every caller checks first. Both
     * branches set the display name to the group name. The number falls back to the stripped jid.
     * Contact id -1 is stored for group conversations.
     */
    private void fillGroupInfo(Conversation conversation, String zipCode, ZangiMessage zangiMessage) {
        // The stripped jid feeds only the number. For example, 12345 yields the number +12345,
        // while a non-numeric group jid is kept as it is.
        String buddy = PhoneNumbers.stripMsgDomain(conversation.getJid());
        if (PhoneUtils.parseLong(buddy, -1L) != -1L) {
            buddy = "+" + buddy;
        } else if (buddy.equalsIgnoreCase("wisp")) {
            buddy = "wisp";
            conversation.setWisp(true);
        }
        ZangiContact contact = null;

        String name = conversation.getGroupInfo().getTitle();
        String realNumber = contact == null ? buddy : contact.getRealNumber(buddy, zipCode);

        if (PhoneUtils.parseLong(buddy, -1L) != -1L) {
            buddy = name;
        } else {
            buddy = conversation.getGroupInfo().getTitle();
        }
        conversation.setContactId(new Long(-1));
        conversation.setDisplayName(buddy);
        conversation.setNumber(realNumber);
        conversation.setDate(new Date(zangiMessage.getTime()));
        conversation.setContactInfoLoaded(true);
    }

    /**
     * Fills each row the way getAllConversations does and returns the rows read so far if an
     * exception occurs.
     */
    public List<Conversation> getConversationsWithMessages() {
        Cursor cursor = null;
        List<Conversation> list = new ArrayList<Conversation>();

        try {
            db = DatabaseHelper.getInstance(context).getReadableDatabase();
            if (db == null) {
                return list;
            }
            String zipCode = App.getInstance().getConfigurationService().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "");

            // The group join is LEFT OUTER, so one-to-one conversations stay; the message join is
            // INNER, so only conversations with an existing last message are returned. Unlike
            // getAllConversations, no Attachment is set here.
            String sql = "SELECT * FROM t_conversation LEFT OUTER JOIN t_group ON c_group_id = g_group_id INNER JOIN message ON c_last_message_id = message_id ORDER BY c_last_update_date DESC";
            cursor = db.rawQuery(sql, null);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Conversation conversation = new Conversation(cursor);
                    ZangiMessage zangiMessage = new ZangiMessage(cursor);
                    conversation.setLastMessage(zangiMessage);

                    if (conversation.getGroupInfo() != null) {
                        conversation.getGroupInfo().setMembers(membersDao.getByGroupId(conversation.getGroupId()));
                        fillGroupInfo(conversation, zipCode, zangiMessage);
                    } else {
                        fillContactInfo(conversation, zipCode, zangiMessage);
                    }
                    list.add(conversation);
                } while (cursor.moveToNext());

            }
            return list;
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * Deletes every row with exactly this jid. A null or empty jid returns before the database is
     * opened, so it never reaches the query.
     */
    public void deleteConversation(String jid) {
        if (jid == null || jid.equals("")) {
            return;
        }
        try {
            db = DatabaseHelper.getInstance(context).getWritableDatabase();
            if (db == null) {
                return;
            }
            String where = "c_conversation_jid = ?";
            db.delete("t_conversation", where, new String[]{jid});
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Walks every row that has a last message and keeps only the conversation from the final row
     * read, which the ascending order makes the most recently updated one. The display name comes
     * from the message's chat, not the conversation jid.
     */
    public Conversation getLastConversation() {
        Cursor cursor = null;
        Conversation conversation = null;

        try {
            db = DatabaseHelper.getInstance(context).getReadableDatabase();
            if (db == null) {
                return conversation;
            }
            String zipCode = App.getInstance().getConfigurationService().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "");
            String sql = "SELECT * FROM t_conversation" +
                    " LEFT OUTER JOIN t_group ON c_group_id = g_group_id" +
                    " INNER JOIN message ON c_last_message_id = message_id ORDER BY c_last_update_date";
            cursor = db.rawQuery(sql, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // conversation is replaced on each row, so after the loop it holds the last
                    // row read; with no rows it stays null.
                    conversation = new Conversation(cursor);
                    if (conversation.getGroupInfo() != null) {
                        conversation.getGroupInfo().setMembers(membersDao.getByGroupId(conversation.getGroupId()));
                    }
                    ZangiMessage message = new ZangiMessage(cursor);
                    conversation.setLastMessage(message);
                    // For example, a chat that strips to 12345 gives +12345 as both display name
                    // and number.
                    String buddy = PhoneNumbers.stripMsgDomain(message.getChat());
                    if (PhoneUtils.parseLong(buddy, -1L) != -1L) {
                        buddy = "+" + buddy;
                    } else if (buddy.equalsIgnoreCase("wisp")) {
                        buddy = "wisp";
                        conversation.setWisp(true);
                    }
                    ZangiContact contact = null;
                    String name = contact == null ? buddy : contact.getName();
                    String realNumber = contact == null ? buddy : contact.getRealNumber(buddy, zipCode);

                    if (PhoneUtils.parseLong(buddy, -1L) != -1L) {
                        buddy = name;
                    } else {
                        if (contact == null) {
                            buddy = name;
                        } else {
                            String status = String.valueOf(contact.getExtId());
                        }
                    }
                    // Unlike the fill methods, contactInfoLoaded is not set here.
                    conversation.setDisplayName(buddy);
                    conversation.setNumber(realNumber);
                    conversation.setDate(new Date(message.getTime()));
                } while (cursor.moveToNext());
            }
            return conversation;
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return conversation;
    }

    /**
     * Looks up a conversation by jid with its group, members and last message filled in. If more
     * rows share the jid, each is built in turn and the last one read is returned. No match or an
     * error gives null, and unlike getConversation nothing is inserted.
     */
    public Conversation getConversationByJid(String chat) {
        Cursor cursor = null;
        Conversation conversation = null;

        try {
            db = DatabaseHelper.getInstance(context).getReadableDatabase();
            if (db == null) {
                return conversation;
            }
            String zipCode = App.getInstance().getConfigurationService().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "");

            String sql = "SELECT * FROM t_conversation" +
                    " LEFT OUTER JOIN t_group ON c_group_id = g_group_id" +
                    " LEFT OUTER JOIN message ON c_last_message_id = message_id" +
                    " WHERE c_conversation_jid =?";
            cursor = db.rawQuery(sql, new String[]{String.valueOf(chat)});
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    conversation = new Conversation(cursor);
                    ZangiMessage zangiMessage = new ZangiMessage(cursor);
                    conversation.setLastMessage(zangiMessage);

                    if (conversation.getGroupInfo() != null) {
                        conversation.getGroupInfo().setMembers(membersDao.getByGroupId(conversation.getGroupId()));
                        fillGroupInfo(conversation, zipCode, zangiMessage);
                    } else {
                        fillContactInfo(conversation, zipCode, zangiMessage);
                    }
                }
                while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return conversation;
    }

    /**
     * Same as getConversationByJid but matched by id, which is appended to the SQL as a number. A
     * null id gives c_conversation_id =null, which matches no row, so null is returned.
     */
    public Conversation getConversationById(Long id) {
        Cursor cursor = null;
        Conversation conversation = null;

        try {
            db = DatabaseHelper.getInstance(context).getReadableDatabase();
            if (db == null) {
                return conversation;
            }
            String zipCode = App.getInstance().getConfigurationService().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "");

            String sql = "SELECT * FROM t_conversation" +
                    " LEFT OUTER JOIN t_group ON c_group_id = g_group_id" +
                    " LEFT OUTER JOIN message ON c_last_message_id = message_id" +
                    " WHERE c_conversation_id =" + id;
            cursor = db.rawQuery(sql, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    conversation = new Conversation(cursor);
                    ZangiMessage zangiMessage = new ZangiMessage(cursor);
                    conversation.setLastMessage(zangiMessage);

                    if (conversation.getGroupInfo() != null) {
                        conversation.getGroupInfo().setMembers(membersDao.getByGroupId(conversation.getGroupId()));
                        fillGroupInfo(conversation, zipCode, zangiMessage);
                    } else {
                        fillContactInfo(conversation, zipCode, zangiMessage);
                    }
                }
                while (cursor.moveToNext());
            }

        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return conversation;
    }

}
