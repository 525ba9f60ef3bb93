package com.zalrebex.zangi.core.model.sms;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

/**
 * A group as the engine's group commands carry it: the room, its title, the avatar's size and the
 * members' jids. Unset fields are left out.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ZangiGroupChatJson {
    private String roomUid;
    private String title;
    private Long avatarSize;
    private List<String> members;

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

    public Long getAvatarSize() {
        return avatarSize;
    }

    public void setAvatarSize(Long avatarSize) {
        this.avatarSize = avatarSize;
    }

    public List<String> getMembers() {
        return members == null ? new ArrayList<String>() : members;
    }

    public void setMembers(List<String> members) {
        this.members = members;
    }

    /**
     * The JSON of the group, or null when it cannot be written.
     */
    public static String toJsonString(ZangiGroupChatJson json) {
        try {
            return new ObjectMapper().writeValueAsString(json);
        } catch (Exception e) {
            return null;
        }
    }
}
