package com.zalrebex.zangi.core.model.sms;

import android.database.Cursor;

import com.zalrebex.zangi.core.model.sms.links.MessageLink;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A chat message, one row of the message table. Its type is stored by the ordinal of
 * {@link MessageType}, its delivery state by the STATUS_ values: the negative ones are failures and
 * file transfers still to be done.
 */
public class ZangiMessage implements Serializable {

    public static final int STATUS_NOT_SENT = 0;
    public static final int STATUS_SERVER_DELIVERED = 1;
    public static final int STATUS_USER_DELIVERED = 2;
    public static final int STATUS_USER_RECEIVED = 3;
    public static final int STATUS_FAILED = -1;
    public static final int STATUS_NOT_UPLOADED = -2;
    public static final int STATUS_NOT_DOWNLOADED = -3;
    public static final int STATUS_COMPRESS = -4;

    /**
     * Stored by ordinal: the order is part of the database and of the messages exchanged.
     */
    public enum MessageType {
        TEXT,
        IMAGE,
        VIDEO,
        LOCATION,
        VOICE,
        STICKER,
        FILE,
        FAKE,
        GROUP_ADD,
        GROUP_LEAVE,
        GROUP_CREATE,
        GROUP_AVATAR,
        GROUP_RENAME,
        GROUP_KICK
    }

    public enum MessageBaseType {
        SINGLE_CHAT,
        GROUP_CHAT
    }

    private long id;
    private String msgId;
    private String chat;
    private String from;
    private String to;
    private String msg;
    private String extra;
    private String msgInfo;
    private String filePath;
    private MessageType msgType = MessageType.TEXT;
    private MessageBaseType baseType = MessageBaseType.SINGLE_CHAT;
    private long fileSize;
    private int fileDuration;
    private long time;
    private int status;
    private boolean delivered;
    private boolean incoming;
    private boolean unread;
    private boolean seen;
    private boolean seenDelivered;
    private Long convId;
    private List<MessageLink> links = new ArrayList<>();

    public ZangiMessage() {
    }

    /**
     * Reads the message table's columns of the row by name; a row of a left join without a message
     * gives an empty message.
     */
    public ZangiMessage(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndex("message_id"));
        msgId = cursor.getString(cursor.getColumnIndex("msgId"));
        chat = cursor.getString(cursor.getColumnIndex("chatWith"));
        from = cursor.getString(cursor.getColumnIndex("msgFrom"));
        to = cursor.getString(cursor.getColumnIndex("msgTo"));
        msg = cursor.getString(cursor.getColumnIndex("message_msg"));
        extra = cursor.getString(cursor.getColumnIndex("extra"));
        msgInfo = cursor.getString(cursor.getColumnIndex("info"));
        setMsgTypeByInt(cursor.getInt(cursor.getColumnIndex("type")));
        fileSize = cursor.getLong(cursor.getColumnIndex("file_size"));
        fileDuration = cursor.getInt(cursor.getColumnIndex("file_duration"));
        time = cursor.getLong(cursor.getColumnIndex("date"));
        status = cursor.getInt(cursor.getColumnIndex("status"));
        delivered = cursor.getInt(cursor.getColumnIndex("isDelivered")) == 1;
        incoming = cursor.getInt(cursor.getColumnIndex("isIncoming")) == 1;
        unread = cursor.getInt(cursor.getColumnIndex("isUnread")) == 1;
        setGroup(cursor.getInt(cursor.getColumnIndex("isGroup")) == 1);
        seen = cursor.getInt(cursor.getColumnIndex("seen")) == 1;
        seenDelivered = cursor.getInt(cursor.getColumnIndex("seenDelivered")) == 1;
        int convIndex = cursor.getColumnIndex("conv_id");
        convId = cursor.isNull(convIndex) ? null : cursor.getLong(convIndex);
        if (!incoming && isFileMessage()) {
            filePath = extra;
        }
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getChat() {
        return chat;
    }

    public void setChat(String chat) {
        this.chat = chat;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getMsgInfo() {
        return msgInfo;
    }

    public void setMsgInfo(String msgInfo) {
        this.msgInfo = msgInfo;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public MessageType getMsgType() {
        return msgType;
    }

    public int getMsgTypeOrdinal() {
        return msgType.ordinal();
    }

    public void setMsgTypeByInt(int type) {
        msgType = type >= 0 && type < MessageType.values().length ? MessageType.values()[type] : MessageType.TEXT;
    }

    public MessageBaseType getBaseType() {
        return baseType;
    }

    public boolean isGroup() {
        return baseType == MessageBaseType.GROUP_CHAT;
    }

    public void setGroup(boolean group) {
        baseType = group ? MessageBaseType.GROUP_CHAT : MessageBaseType.SINGLE_CHAT;
    }

    public boolean isFileMessage() {
        return msgType == MessageType.IMAGE || msgType == MessageType.VIDEO
                || msgType == MessageType.VOICE || msgType == MessageType.FILE;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public int getFileDuration() {
        return fileDuration;
    }

    public void setFileDuration(int fileDuration) {
        this.fileDuration = fileDuration;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getMsgStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isDelivered() {
        return delivered;
    }

    public void setDelivered(boolean delivered) {
        this.delivered = delivered;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public void setIncoming(boolean incoming) {
        this.incoming = incoming;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public boolean isSeen() {
        return seen;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }

    public boolean isSeenDelivered() {
        return seenDelivered;
    }

    public void setSeenDelivered(boolean seenDelivered) {
        this.seenDelivered = seenDelivered;
    }

    public Long getConvId() {
        return convId;
    }

    public void setConvId(Long convId) {
        this.convId = convId;
    }

    public void addLink(MessageLink link) {
        links.add(link);
    }
}
