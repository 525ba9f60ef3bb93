/*
 * Persists group chats in the t_group table and keeps their members in step through a
 * GroupMembersDao created in the constructor. insertGroup writes the group row, records the new id
 * on the GroupInfo and then inserts each member with that id and with the group's uid as its chat
 * jid. update replaces the stored members in the same way before rewriting the group row, while
 * updateGroupInfo rewrites only the group row. getByUid is a get-or-create lookup, and deleteAll
 * clears both tables.
 */
package com.zalrebex.zangi.core.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.database.DatabaseHelper;
import com.zalrebex.zangi.core.model.sms.GroupInfo;
import com.zalrebex.zangi.core.model.sms.GroupMember;
import com.zalrebex.zangi.core.util.Logger;

import java.util.Iterator;
import java.util.List;

public class GroupsDao {
    private static final String TAG = GroupsDao.class.getSimpleName();
    private Context context;
    private SQLiteDatabase db;
    private GroupMembersDao memberDao;

    public GroupsDao(Context context) {
        this.context = context;
        memberDao = new GroupMembersDao(context);
    }

    /**
     * Projection for getByUid and getById; the GroupInfo cursor constructor reads from this result
     * set.
     */
    public final String[] columns = {
            "g_group_id",
            "g_name",
            "g_uid",
            "g_state",
            "g_status",
            "g_members",
            "g_avatar",
            "g_type"
    };

    // returns the stored group, or stores and returns a new one with this uid
    public GroupInfo getByUid(String uid) {
        GroupInfo groupInfo = null;
        Cursor cursor = null;
        try {
            db = DatabaseHelper.getInstance(context).getReadableDatabase();
            if (db != null) {
                String where = "(" + "g_uid" + " = ?)";
                // Only the first group with this uid is used; a null uid becomes the text "null".
                cursor = db.query("t_group", columns, where, new String[]{String.valueOf(uid)}, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        groupInfo = new GroupInfo(cursor);
                    } else {
                        // On a miss the new group carries only its room uid; insertGroup reads
                        // getMembers().size() before writing, so if that list is null the
                        // exception is logged and the group is returned without being stored.
                        groupInfo = new GroupInfo();
                        groupInfo.setRoomUid(uid);
                        insertGroup(groupInfo);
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
        return groupInfo;
    }

    /**
     * Synchronized and ignores null. g_members holds the size of the member list at insert time,
     * and all row values are gathered before the group row is written.
     */
    public synchronized void insertGroup(GroupInfo info) {
        if (info == null) {
            return;
        }
        try {
            long groupId;
            db = DatabaseHelper.getInstance(context).getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("g_name", info.getTitle());
            values.put("g_uid", info.getRoomUid());
            values.put("g_state", info.getState());
            values.put("g_status", info.getStatus());
            values.put("g_members", info.getMembers().size());
            values.put("g_avatar", info.getAvatar());
            values.put("g_type", info.getType());
            // getByChatUid inserts a member row keyed by this room uid when none exists, so
            // storing a group also makes sure such a member row is present.
            info.setChatMember(memberDao.getByChatUid(info.getRoomUid()));
            // If the insert fails, SQLiteDatabase.insert returns -1, and that value is what both
            // the GroupInfo and its members receive as the group id.
            groupId = db.insert("t_group", null, values);
            info.setId(groupId);

            List<GroupMember> members = info.getMembers();
            if (members != null && members.size() > 0) {
                GroupMember member;
                for (Iterator<GroupMember> iterator = members.iterator(); iterator.hasNext();) {
                    member = iterator.next();
                    // Members are linked to the group by its id and by its uid as their chat jid.
                    member.setGroupId(groupId);
                    member.setChatJid(info.getRoomUid());
                    memberDao.insert(member);
                }
            }

            Logger.debug("DB_INSERT_ID", "GROUP_INSERT_ID" + groupId);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Returns true whenever no exception is thrown, even if no row has this id. Member rows are
     * replaced only when the list is non-empty; an empty list leaves the stored members as they
     * are.
     */
    public boolean update(GroupInfo info) {
        boolean updated;
        try {
            db = DatabaseHelper.getInstance(context).getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("g_name", info.getTitle());
            values.put("g_uid", info.getRoomUid());
            values.put("g_state", info.getState());
            values.put("g_status", info.getStatus());
            values.put("g_members", info.getMembers().size());
            values.put("g_avatar", info.getAvatar());
            values.put("g_type", info.getType());
            List<GroupMember> members = info.getMembers();
            if (members != null && members.size() > 0) {
                // Existing members of the group are removed first so that reinserting the list
                // does not duplicate rows.
                memberDao.deleteByGroupId(info.getId());
                GroupMember member;
                for (Iterator<GroupMember> iterator = members.iterator(); iterator.hasNext();) {
                    member = iterator.next();
                    member.setGroupId(info.getId());
                    member.setChatJid(info.getRoomUid());
                    memberDao.insert(member);
                }
            }
            // The group row is written after its members, and the id is compared as quoted text.
            db.update("t_group", values, "g_group_id" + "='" + info.getId() + "'", null);
            updated = true;
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
            updated = false;
        }
        return updated;
    }

    /**
     * Same group-row rewrite as update, but member rows are left untouched.
     */
    public boolean updateGroupInfo(GroupInfo info) {
        boolean updated;
        try {
            db = DatabaseHelper.getInstance(context).getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("g_name", info.getTitle());
            values.put("g_uid", info.getRoomUid());
            values.put("g_state", info.getState());
            values.put("g_status", info.getStatus());
            values.put("g_members", info.getMembers().size());
            values.put("g_avatar", info.getAvatar());
            values.put("g_type", info.getType());
            db.update("t_group", values, "g_group_id" + "='" + info.getId() + "'", null);
            updated = true;
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
            updated = false;
        }
        return updated;
    }

    /**
     * Removes only the group row; its member rows stay until deleteByGroupId or deleteAll removes
     * them.
     */
    public void deleteById(Long groupId) {
        if (groupId == null) {
            return;
        }
        try {
            db = DatabaseHelper.getInstance(context).getWritableDatabase();
            if (db != null) {
                db.delete("t_group", "g_group_id" + " = '" + groupId + "'", null);
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * If several rows match, the loop keeps the last one; returns null when none match or an error
     * occurs.
     */
    public GroupInfo getById(Long groupId) {
        GroupInfo groupInfo = null;
        Cursor cursor = null;
        try {
            db = DatabaseHelper.getInstance(context).getReadableDatabase();
            if (db != null) {
                String where = "g_group_id" + "='" + groupId + "'";
                cursor = db.query("t_group", columns, where, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        groupInfo = new GroupInfo(cursor);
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
        return groupInfo;
    }

    /**
     * Clears groups, then members; the member delete runs outside the try, so it still happens if
     * clearing the group table throws.
     */
    public void deleteAll() {
        try {
            db = DatabaseHelper.getInstance(context).getWritableDatabase();
            if (db != null) {
                db.delete("t_group", null, null);
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
        memberDao.deleteAll();
    }
}
