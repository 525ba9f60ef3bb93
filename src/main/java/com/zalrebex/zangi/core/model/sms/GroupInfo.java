package com.zalrebex.zangi.core.model.sms;

import android.database.Cursor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A group chat: one row of t_group, with its members from t_chat_members.
 */
public class GroupInfo implements Serializable {
    private Long id;
    private String roomUid;
    private String title;
    private int state;
    private int status;
    private String avatar;
    private int type;
    private List<GroupMember> members = new ArrayList<>();
    private GroupMember chatMember;

    public GroupInfo() {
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

    public int getType() {
        return type;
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
}
