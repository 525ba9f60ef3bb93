/*
 * A group member in memory, built either from a stored t_chat_members row read by column name, or
 * from a jid and a role for a member not yet stored. The role is kept as the Role ordinal, so it
 * reads and writes as the stored int. Equality uses only the member jid and the role, so list
 * contains and remove in GroupInfo match members regardless of their id or group.
 */
package com.zalrebex.zangi.core.model.sms;

import android.database.Cursor;

import java.io.Serializable;

/**
 * A member of a group chat, one row of t_chat_members. Two members are equal when they are the same
 * user in the same role.
 */
public class GroupMember implements Serializable {

    /**
     * Stored by ordinal: the order is part of the database.
     */
    public enum Role {
        GROUP_OWNER,
        GROUP_USER,
        KICKED_USER
    }

    private long id;
    private String chatJid;
    private String memberJid;
    private int role;
    private Long groupId;
    private String chatUid;

    public GroupMember() {
    }

    /**
     * A member not yet stored has id 0 and no chat jid, group or chat uid; the role becomes its
     * ordinal, so GROUP_USER gives 1.
     */
    public GroupMember(String memberJid, Role role) {
        this.memberJid = memberJid;
        this.role = role.ordinal();
    }

    public GroupMember(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndex("m_id"));
        chatJid = cursor.getString(cursor.getColumnIndex("m_chatjid"));
        memberJid = cursor.getString(cursor.getColumnIndex("m_memberjid"));
        role = cursor.getInt(cursor.getColumnIndex("m_memberrole"));
        int groupIdIndex = cursor.getColumnIndex("m_member_group_id");
        // A null column gives a null group id rather than 0, so an unset group stays distinct from
        // id 0.
        groupId = cursor.isNull(groupIdIndex) ? null : cursor.getLong(groupIdIndex);
        chatUid = cursor.getString(cursor.getColumnIndex("m_member_chat_uid"));
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getChatJid() {
        return chatJid;
    }

    public void setChatJid(String chatJid) {
        this.chatJid = chatJid;
    }

    public String getMemberJid() {
        return memberJid;
    }

    public int getRole() {
        return role;
    }

    /**
     * Takes the stored int as it is, with no check against Role.
     */
    public void setRole(int role) {
        this.role = role;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public String getChatUid() {
        return chatUid;
    }

    public void setChatUid(String chatUid) {
        this.chatUid = chatUid;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof GroupMember)) {
            return false;
        }
        GroupMember other = (GroupMember) o;
        // Id, chat jid, group id and chat uid are ignored, so a member read from the database
        // equals one made from just its jid and role. The same jid as owner and as user counts as
        // two members.
        return role == other.role && (memberJid == null ? other.memberJid == null : memberJid.equals(other.memberJid));
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal members hash alike. For example, a null jid
        // with GROUP_USER hashes to 0 * 31 + 1 = 1.
        return (memberJid == null ? 0 : memberJid.hashCode()) * 31 + role;
    }
}
