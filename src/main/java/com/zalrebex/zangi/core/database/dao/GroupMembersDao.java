/*
 * Stores chat group members in the t_chat_members table of the shared DatabaseHelper database.
 * Each row links a member jid and a role to a group id, a chat jid and a chat uid. Rows become
 * GroupMember objects through the GroupMember cursor constructor, and members are written back
 * from their getters. insert writes the new row id into the member, and delete and update later
 * use that id to address the row. getByChatUid is a get-or-create lookup in which a miss inserts a
 * new member, and errors are logged while each method returns its default result.
 */
package com.zalrebex.zangi.core.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.database.DatabaseHelper;
import com.zalrebex.zangi.core.model.sms.GroupMember;
import com.zalrebex.zangi.core.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class GroupMembersDao {
    private static final String TAG = GroupsDao.class.getSimpleName();
    private Context context;
    private SQLiteDatabase db;

    public GroupMembersDao(Context context) {
        this.context = context;
    }

    /**
     * Projection for every query here; the GroupMember cursor constructor reads from this result
     * set.
     */
    public final String[] columns = {
            "m_id",
            "m_chatjid",
            "m_memberjid",
            "m_memberrole",
            "m_member_group_id",
            "m_member_chat_uid"
    };

    private GroupMember toMember(Cursor cursor) {
        return new GroupMember(cursor);
    }

    /**
     * Synchronized and ignores null. m_id is left out, so the database assigns it and the value is
     * set on the member; when the insert fails, SQLiteDatabase.insert returns -1 and that becomes
     * the member's id.
     */
    public synchronized void insert(GroupMember member) {
        if (member == null) {
            return;
        }
        try {
            long memberId;
            db = DatabaseHelper.getInstance(context).getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("m_chatjid", member.getChatJid());
            values.put("m_member_group_id", member.getGroupId());
            values.put("m_member_chat_uid", member.getChatUid());
            values.put("m_memberrole", member.getRole());
            values.put("m_memberjid", member.getMemberJid());
            memberId = db.insert("t_chat_members", null, values);
            member.setId(memberId);
            Logger.debug("DB_INSERT_ID", "MEMBERS_INSERT_ID" + memberId);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Deletes by m_id and returns true once the delete call has run, even if no row matched;
     * returns false for a null member or when an exception is thrown.
     */
    public boolean delete(GroupMember member) {
        if (member == null) {
            return false;
        }
        boolean deleted = false;
        try {
            db = DatabaseHelper.getInstance(context).getWritableDatabase();
            if (db != null) {
                db.delete("t_chat_members", "m_id" + " = " + member.getId(), null);
                deleted = true;
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }

        return deleted;
    }

    /**
     * Roles are stored as the ordinal of GroupMember.Role, so the query compares against
     * KICKED_USER.ordinal(), and reordering that enum would change what stored values mean.
     * Returns an empty list when nothing matches or an error occurs.
     */
    public List<GroupMember> getKickedMembers() {
        List<GroupMember> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            db = DatabaseHelper.getInstance(context).getWritableDatabase();
            if (db != null) {
                String where = "(" + "m_memberrole" + " = " + GroupMember.Role.KICKED_USER.ordinal() + ")";
                cursor = db.query("t_chat_members", columns, where, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        list.add(toMember(cursor));
                    } while (cursor.moveToNext());
                }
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

    // returns the stored member, or stores and returns a new one with this chat uid
    public GroupMember getByChatUid(String uid) {
        GroupMember groupMember = null;
        Cursor cursor = null;
        try {
            db = DatabaseHelper.getInstance(context).getReadableDatabase();
            if (db != null) {
                String where = "(" + "m_member_chat_uid" + " = ?)";
                // String.valueOf turns a null uid into the text "null", which is then searched for
                // and stored as a uid.
                cursor = db.query("t_chat_members", columns, where, new String[]{String.valueOf(uid)}, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        // Only the first matching row is used.
                        groupMember = new GroupMember(cursor);
                    } else {
                        // On a miss the new member carries only its chat uid; insert gives it a
                        // row id so the next lookup finds it.
                        groupMember = new GroupMember();
                        groupMember.setChatUid(uid);
                        insert(groupMember);
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null){
                cursor.close();
            }
        }
        return groupMember;
    }

    /**
     * Overwrites every column of the row whose m_id equals the member's id, so the member must
     * carry an id from insert or from a read.
     */
    public void update(GroupMember member) {
        try {
            db = DatabaseHelper.getInstance(context).getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("m_chatjid", member.getChatJid());
            values.put("m_member_group_id", member.getGroupId());
            values.put("m_member_chat_uid", member.getChatUid());
            values.put("m_memberrole", member.getRole());
            values.put("m_memberjid", member.getMemberJid());
            int rows = db.update("t_chat_members", values, "m_id" + "=" + member.getId(), null);
            // rows is the number of rows updated, not an id.
            Logger.debug(TAG, "updated member id=" + rows);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Empties the whole members table.
     */
    public void deleteAll() {
        try {
            db = DatabaseHelper.getInstance(context).getWritableDatabase();
            if (db != null) {
                db.delete("t_chat_members", null, null);
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * A null group id is ignored; otherwise every member row of that group is removed.
     */
    public void deleteByGroupId(Long groupId) {
        if (groupId == null) {
            return;
        }
        try {
            db = DatabaseHelper.getInstance(context).getWritableDatabase();
            if (db != null) {
                db.delete("t_chat_members", "m_member_group_id" + " = '" + groupId + "'", null);
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Returns all members of one group in table order; a null id is written as the text 'null' in
     * the condition.
     */
    public List<GroupMember> getByGroupId(Long groupId) {
        List<GroupMember> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            db = DatabaseHelper.getInstance(context).getReadableDatabase();
            if (db != null) {
                String where = "m_member_group_id" + "='" + groupId + "'";
                cursor = db.query("t_chat_members", columns, where, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        list.add(new GroupMember(cursor));
                    } while (cursor.moveToNext());
                }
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
