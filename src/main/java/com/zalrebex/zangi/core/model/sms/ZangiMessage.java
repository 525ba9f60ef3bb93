package com.zalrebex.zangi.core.model.sms;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.Base64;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalrebex.zangi.core.messaging.service.DataManager;
import com.zalrebex.zangi.core.model.sms.links.MessageLink;
import com.zalrebex.zangi.core.util.AppInitializer;
import com.zalrebex.zangi.core.util.ListItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A chat message, one row of the message table. Its type is stored by the ordinal of
 * {@link MessageType}, its delivery state by the STATUS_ values: the negative ones are failures and
 * file transfers still to be done. Its JSON, as the engine carries it, holds the fields not listed
 * in JsonIgnoreProperties; those are the device's own.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties({"id", "chat", "extra", "filePath", "fileDuration", "delivered", "incoming", "unread", "seen",
        "seenDelivered", "convId", "links"})
public class ZangiMessage implements Serializable, ListItem {
    private static final ObjectMapper MAPPER = new ObjectMapper();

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
    private String fileRemotePath;
    /**
     * Set by the server's receipt: whether the addressee is a user of the service, and whether
     * they block the sender.
     */
    private boolean zangi;
    private boolean block;

    public ZangiMessage() {
    }

    /**
     * The message an engine event's payload names when it cannot be read as a message: its id,
     * sender and status, addressed to the user.
     */
    public ZangiMessage(String payload, String identityUsername) {
        to = identityUsername;
        try {
            JsonNode node = MAPPER.readTree(payload);
            msgId = node.path("msgId").asText(null);
            from = node.path("from").asText(null);
            status = node.path("status").asInt();
        } catch (IOException | RuntimeException e) {
            msgId = null;
        }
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
        } else if (isFileMessage()) {
            filePath = cursor.getString(cursor.getColumnIndex("file_path"));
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

    public void setMsgType(String type) {
        msgType = MessageType.valueOf(type);
    }

    public void setMsgTypeByInt(int type) {
        msgType = type >= 0 && type < MessageType.values().length ? MessageType.values()[type] : MessageType.TEXT;
    }

    public MessageBaseType getBaseType() {
        return baseType;
    }

    public void setBaseType(MessageBaseType baseType) {
        this.baseType = baseType;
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

    public Long getTime() {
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

    /**
     * The S3 key of the file: set by the sender; an incoming file keeps it in extra.
     */
    public String getFileRemotePath() {
        return incoming ? extra : fileRemotePath;
    }

    public void setFileRemotePath(String fileRemotePath) {
        this.fileRemotePath = fileRemotePath;
    }

    public boolean isZangi() {
        return zangi;
    }

    public boolean isBlock() {
        return block;
    }

    public String getFileName() {
        return filePath == null ? null : new File(filePath).getName();
    }

    /**
     * The compressed copy of an outgoing image or video that is uploaded.
     */
    public String getTmpFilePath() {
        return DataManager.tempDir + msgId + getFileName();
    }

    public String getThumbPath() {
        return DataManager.tempDir + msgId + "_thumb.jpg";
    }

    /**
     * The text shown with a file: the message's own, else the file's name.
     */
    public String getFileDescription() {
        return msg == null || msg.isEmpty() ? getFileName() : msg;
    }

    /**
     * Whether the file is in place with the size the sender gave.
     */
    public boolean isValidFile() {
        return filePath != null && new File(filePath).isFile() && new File(filePath).length() == fileSize;
    }

    public String getPictureBucket(boolean isGroup) {
        return isGroup ? "whitel/wisp/wispgroupfiletransfer" : "whitel/wisp/wispfiletransfer";
    }

    /**
     * Writes a video's thumbnail, taken from the video, to the thumbnail path.
     */
    public void createThumbnails(Context context) {
        Bitmap thumb = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND);
        if (thumb != null) {
            try (OutputStream out = new FileOutputStream(getThumbPath())) {
                thumb.compress(Bitmap.CompressFormat.JPEG, 80, out);
            } catch (IOException e) {
                new File(getThumbPath()).delete();
            }
        }
    }

    /**
     * The preview of the message's image or video, no wider than the screen: read from the
     * thumbnail file, else made from the file and kept in the thumbnail file. Null when the file
     * cannot be read as an image or a video.
     */
    public Bitmap getThumbnail(Context context) {
        File thumb = new File(getThumbPath());
        if (thumb.isFile()) {
            Bitmap kept = BitmapFactory.decodeFile(thumb.getPath());
            if (kept != null) {
                return kept;
            }
        }
        if (filePath == null) {
            return null;
        }
        Bitmap bitmap;
        if (msgType == MessageType.VIDEO) {
            bitmap = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND);
        } else {
            bitmap = AppInitializer.decodeBitmap(filePath, context.getResources().getDisplayMetrics().widthPixels);
        }
        if (bitmap != null) {
            try {
                AppInitializer.saveBitmap(thumb.getPath(), bitmap);
            } catch (IOException e) {
                thumb.delete();
            }
        }
        return bitmap;
    }

    /**
     * Writes the thumbnail the sender put in msgInfo, base64 JPEG, to the thumbnail path.
     */
    public void createThumbnailFromBase64(String base64) {
        try (OutputStream out = new FileOutputStream(getThumbPath())) {
            out.write(Base64.decode(base64, Base64.DEFAULT));
        } catch (IOException | RuntimeException e) {
            new File(getThumbPath()).delete();
        }
    }

    public String toJson() {
        try {
            return MAPPER.writeValueAsString(this);
        } catch (IOException e) {
            return "{}";
        }
    }

    /**
     * The delivered reply for the message: its id, its sender and, for a fake message, its type.
     */
    public String toConfirmJson() throws IOException {
        Map<String, Object> confirm = new LinkedHashMap<>();
        confirm.put("msgId", msgId);
        confirm.put("from", from);
        if (msgType == MessageType.FAKE) {
            confirm.put("msgType", msgType);
        }
        return MAPPER.writeValueAsString(confirm);
    }

    @Override
    public Type getType() {
        return Type.ZANGI_MESSAGE;
    }
}
