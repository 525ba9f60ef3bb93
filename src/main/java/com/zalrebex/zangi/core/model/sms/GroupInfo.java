package com.zalrebex.zangi.core.model.sms;

import android.database.Cursor;

import com.zalrebex.zangi.App;
import com.zalrebex.zangi.core.util.PhoneNumbers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A group chat: one row of t_group, with its members from t_chat_members.
 */
public class GroupInfo implements Serializable {

    /**
     * A change to the group the server has not confirmed yet. The pending ones are kept as bits of
     * the stored status, by ordinal, so the order is part of the database.
     */
    public enum ChangeType {
        INFO_NEEDED,
        GROUP_CREATED,
        MEMBER_ADDED,
        MEMBER_REMOVED,
        NAME_CHANGED,
        AVATAR_CHANGED
    }

    private Long id;
    private String roomUid;
    private String title;
    private int state;
    private int status;
    private String avatar;
    private int type;
    private List<GroupMember> members = new ArrayList<>();
    private GroupMember chatMember;
    private Long avatarSize;

    public GroupInfo() {
    }

    /**
     * The group as the server describes it; its members join as users.
     */
    public GroupInfo(ZangiGroupChatJson json) {
        roomUid = json.getRoomUid();
        title = json.getTitle();
        avatarSize = json.getAvatarSize();
        for (String jid : json.getMembers()) {
            members.add(new GroupMember(jid, GroupMember.Role.GROUP_USER));
        }
    }

    public static ZangiGroupChatJson toChatJson(GroupInfo info) {
        ZangiGroupChatJson json = new ZangiGroupChatJson();
        json.setRoomUid(info.getRoomUid());
        json.setTitle(info.getTitle());
        json.setAvatarSize(info.getAvatarSize());
        List<String> jids = new ArrayList<>();
        for (GroupMember member : info.getMembers()) {
            jids.add(member.getMemberJid());
        }
        json.setMembers(jids);
        return json;
    }

    public GroupInfo(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndex("g_group_id"));
        title = cursor.getString(cursor.getColumnIndex("g_name"));
        roomUid = cursor.getString(cursor.getColumnIndex("g_uid"));
        state = cursor.getInt(cursor.getColumnIndex("g_state"));
        status = cursor.getInt(cursor.getColumnIndex("g_status"));
        avatar = cursor.getString(cursor.getColumnIndex("g_avatar"));
        type = cursor.getInt(cursor.getColumnIndex("g_type"));
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getRoomUid() {
        return roomUid;
    }

    public void setRoomUid(String roomUid) {
        this.roomUid = roomUid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getState() {
        return state;
    }

    public int getStatus() {
        return status;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public int getType() {
        return type;
    }

    public List<ChangeType> getPendingChanges() {
        List<ChangeType> changes = new ArrayList<>();
        for (ChangeType change : ChangeType.values()) {
            if ((status & 1 << change.ordinal()) != 0) {
                changes.add(change);
            }
        }
        return changes;
    }

    public void addPendingChange(ChangeType change) {
        status |= 1 << change.ordinal();
    }

    public void removePendingChange(ChangeType change) {
        status &= ~(1 << change.ordinal());
    }

    public Long getAvatarSize() {
        return avatarSize;
    }

    public void setAvatarSize(Long avatarSize) {
        this.avatarSize = avatarSize;
    }

    public void addMember(GroupMember member) {
        if (!members.contains(member)) {
            members.add(member);
        }
    }

    public void removeMember(GroupMember member) {
        members.remove(member);
    }

    public List<GroupMember> getMembers() {
        return members;
    }

    public void setMembers(List<GroupMember> members) {
        this.members = members;
    }

    public void setChatMember(GroupMember chatMember) {
        this.chatMember = chatMember;
    }

    /**
     * A new group, not yet known to the server: a fresh room uid, the title and avatar, the app's
     * user (the registered username) as its owner and the numbers as its members (users).
     */
    public void init(List<String> numbers, String title, String avatar) {
        roomUid = UUID.randomUUID().toString();
        this.title = title;
        this.avatar = avatar;
        members = new ArrayList<>();
        String owner = App.getInstance().getConfigurationService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "");
        if (!owner.isEmpty()) {
            addMember(new GroupMember(owner, GroupMember.Role.GROUP_OWNER));
        }
        if (numbers != null) {
            for (String number : numbers) {
                addMember(new GroupMember(number, GroupMember.Role.GROUP_USER));
            }
        }
    }

    /**
     * The members still in the group: all but the kicked ones.
     */
    public List<GroupMember> getActiveMembers() {
        List<GroupMember> active = new ArrayList<>();
        for (GroupMember member : members) {
            if (member.getRole() != GroupMember.Role.KICKED_USER.ordinal()) {
                active.add(member);
            }
        }
        return active;
    }

    /**
     * Whether the number (a member jid, with or without its domain) is an active member.
     */
    public boolean isMember(String number) {
        if (number == null || number.isEmpty()) {
            return false;
        }
        for (GroupMember member : getActiveMembers()) {
            if (number.equals(PhoneNumbers.stripMsgDomain(member.getMemberJid()))) {
                return true;
            }
        }
        return false;
    }
}
