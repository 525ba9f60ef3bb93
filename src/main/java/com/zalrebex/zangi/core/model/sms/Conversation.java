package com.zalrebex.zangi.core.model.sms;

import android.database.Cursor;

import com.zalrebex.zangi.core.model.attachment.Attachment;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.util.ContactUtils;
import com.zalrebex.zangi.core.util.ListItem;
import com.zalrebex.zangi.core.util.PhoneNumbers;

import java.io.Serializable;
import java.util.Date;

/**
 * A chat with one user or a group: one row of t_conversation, with what the chat list shows of it
 * (its last message, display name and number, mute setting).
 */
public class Conversation implements Serializable, ListItem {
    private Long id;
    private String jid;
    private String incompleteText;
    private String background;
    private Long lastMessageId;
    private long lastUpdateDate;
    private Long groupId;
    private GroupInfo groupInfo;
    private ZangiMessage lastMessage;
    private Attachment attachment;
    private boolean wisp;
    private String displayName;
    private String number;
    private Date date;
    private boolean contactInfoLoaded;
    private Long contactId;
    private int unreadCount;
    private boolean group;

    public Conversation() {
    }

    /**
     * Reads the t_conversation columns of the row and, when the row is joined with t_group and has
     * a group, the group's columns.
     */
    public Conversation(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndex("c_conversation_id"));
        jid = cursor.getString(cursor.getColumnIndex("c_conversation_jid"));
        incompleteText = cursor.getString(cursor.getColumnIndex("c_incomplete_text"));
        background = cursor.getString(cursor.getColumnIndex("c_background"));
        int index = cursor.getColumnIndex("c_last_message_id");
        lastMessageId = cursor.isNull(index) ? null : cursor.getLong(index);
        lastUpdateDate = cursor.getLong(cursor.getColumnIndex("c_last_update_date"));
        index = cursor.getColumnIndex("c_group_id");
        groupId = cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("g_group_id");
        if (index >= 0 && !cursor.isNull(index)) {
            groupInfo = new GroupInfo(cursor);
        }
    }

    public Long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getIncompleteText() {
        return incompleteText;
    }

    public void setIncompleteText(String incompleteText) {
        this.incompleteText = incompleteText;
    }

    public String getBackground() {
        return background;
    }

    /**
     * The chat's background picture: a file path, or "" for the default one.
     */
    public void setBackground(String background) {
        this.background = background;
    }

    public Long getLastMessageId() {
        return lastMessageId;
    }

    public void setLastMessageId(Long lastMessageId) {
        this.lastMessageId = lastMessageId;
    }

    public long getLastUpdateDate() {
        return lastUpdateDate;
    }

    public void setLastUpdateDate(long lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public GroupInfo getGroupInfo() {
        return groupInfo;
    }

    public void setGroupInfo(GroupInfo groupInfo) {
        this.groupInfo = groupInfo;
    }

    public boolean isGroup() {
        return group || groupInfo != null;
    }

    /**
     * Marks a conversation as a group chat before its group is stored; one with a group is a group
     * chat anyway.
     */
    public void setGroup(boolean group) {
        this.group = group;
    }

    public ZangiMessage getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(ZangiMessage lastMessage) {
        this.lastMessage = lastMessage;
    }

    public void setAttachment(Attachment attachment) {
        this.attachment = attachment;
    }

    public void setWisp(boolean wisp) {
        this.wisp = wisp;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * The peer's number: a one-to-one chat made from its jid (a new chat, one from a message) has its jid's.
     */
    public String getNumber() {
        return number != null || isGroup() ? number : getAlias();
    }

    /**
     * The number of a one-to-one chat is also its jid: a chat made from a number takes it as its jid.
     */
    public void setNumber(String number) {
        this.number = number;
        if (jid == null && groupInfo == null) {
            jid = number;
        }
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setContactInfoLoaded(boolean contactInfoLoaded) {
        this.contactInfoLoaded = contactInfoLoaded;
    }

    public void setContactId(Long contactId) {
        this.contactId = contactId;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    @Override
    public Type getType() {
        return Type.CHAT_CONTACTS;
    }

    /**
     * The chat screen's state of the chat: new (no recipient chosen yet), active, selected in the chat
     * list, and the contact it was opened for.
     */
    private boolean isNew;
    private boolean active;
    private boolean selected;
    private ZangiContact contact;

    /**
     * The peer's number (the jid without its domain), or the number while the chat has no jid.
     */
    public String getAlias() {
        return jid != null ? PhoneNumbers.stripMsgDomain(jid) : number;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Whether the chat has its jid, so its messages can be read and sent.
     */
    public boolean isInitialized() {
        return jid != null;
    }

    /**
     * A one-to-one chat whose peer is not a phone number (the service's own messages) cannot be answered.
     */
    public boolean isReadOnly() {
        return !isGroup() && getAlias() != null && !ContactUtils.isNumeric(getAlias());
    }

    public ZangiContact getContact() {
        return contact;
    }

    /**
     * The chat with the contact's number: the contact's name is the chat's name.
     */
    public void setContact(ZangiContact contact, String number) {
        this.contact = contact;
        setNumber(number);
        if (contact != null) {
            displayName = contact.getName();
            contactId = contact.getExtId();
        }
    }

    public Long getContactId() {
        return contactId;
    }


    /**
     * A conversation marked read has no unread messages left; marking it unread keeps its count.
     */
    public void setRead(boolean read) {
        if (read) {
            unreadCount = 0;
        }
    }
}
