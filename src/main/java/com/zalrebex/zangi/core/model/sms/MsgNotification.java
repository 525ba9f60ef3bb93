/*
 * Carries a notification's content between Android components as a Parcelable. writeToParcel
 * writes the five fields in a fixed order, and the private Parcel constructor reads them back in
 * that same order. Changing the order on one side only would put strings into the wrong fields.
 */
package com.zalrebex.zangi.core.model.sms;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the unread-message notification shows: the chat (jid, name, number), whether it is a group,
 * and the text.
 */
public class MsgNotification implements Parcelable {
    private boolean group;
    private String name;
    private String jid;
    private String username;
    private String text;

    public MsgNotification() {
    }

    private MsgNotification(Parcel in) {
        // The flag travels as an int; only 1 reads back as a group.
        group = in.readInt() == 1;
        name = in.readString();
        jid = in.readString();
        username = in.readString();
        text = in.readString();
    }

    /**
     * The platform uses this to rebuild instances from a Parcel and to make typed arrays.
     */
    public static final Creator<MsgNotification> CREATOR = new Creator<MsgNotification>() {
        @Override
        public MsgNotification createFromParcel(Parcel in) {
            return new MsgNotification(in);
        }

        @Override
        public MsgNotification[] newArray(int size) {
            return new MsgNotification[size];
        }
    };

    @Override
    public int describeContents() {
        // None of the fields holds a file descriptor, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(group ? 1 : 0);
        dest.writeString(name);
        dest.writeString(jid);
        dest.writeString(username);
        dest.writeString(text);
    }

    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
