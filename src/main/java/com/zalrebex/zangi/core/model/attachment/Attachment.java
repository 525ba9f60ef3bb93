package com.zalrebex.zangi.core.model.attachment;

import android.database.Cursor;

/**
 * The mute setting of a conversation, stored by AttachmentStore as one row of "mute_items". The
 * strid is the conversation jid, or a prefix of it: ConversationStore joins a conversation with
 * every mute item whose strid starts its jid. A muteTill of 0 means muted until unmuted; any other
 * value is the time, in milliseconds since the epoch, when the mute ends.
 */
public class Attachment {

    /**
     * The mute state, also sent as the extra "com.zalrebex.wisp.MUTE_CHANGED_TYPE" of the
     * "com.zalrebex.wisp.MUTE_CHANGED" broadcast.
     */
    public enum MuteChangeType {
        NOT_MUTED,
        MUTED
    }

    private String strid;
    private MuteChangeType muteType = MuteChangeType.NOT_MUTED;
    private long muteTill;

    public Attachment() {
    }

    /**
     * Reads the mute_items columns of the cursor's current row by name. A row without them, or a
     * LEFT JOIN row that matched no mute item, gives an unmuted Attachment with no strid.
     */
    public Attachment(Cursor cursor) {
        int stridIndex = cursor.getColumnIndex("mute_item_strid");
        if (stridIndex < 0 || cursor.isNull(stridIndex)) {
            return;
        }
        strid = cursor.getString(stridIndex);
        String type = cursor.getString(cursor.getColumnIndex("mute_item_type"));
        for (MuteChangeType value : MuteChangeType.values()) {
            if (value.name().equals(type)) {
                muteType = value;
            }
        }
        muteTill = cursor.getLong(cursor.getColumnIndex("mute_item_till"));
    }

    /**
     * True while the mute holds: the type is MUTED and its end, if it has one, is still ahead.
     */
    public boolean isMuted() {
        return muteType == MuteChangeType.MUTED && (muteTill == 0 || muteTill > System.currentTimeMillis());
    }

    public String getStrid() {
        return strid;
    }

    public void setStrid(String strid) {
        this.strid = strid;
    }

    public MuteChangeType getMuteType() {
        return muteType;
    }

    public void setMuteType(MuteChangeType muteType) {
        this.muteType = muteType;
    }

    public long getMuteTill() {
        return muteTill;
    }

    public void setMuteTill(long muteTill) {
        this.muteTill = muteTill;
    }
}
