/*
 * Carries one call event across a broadcast by writing the session id, event type, media type and
 * details to a Parcel as four strings, enums by name, and rebuilding them through CREATOR and the
 * private Parcel constructor. All fields are final, so an event does not change once built.
 */
package com.zalrebex.zangi.core.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrebex.zangi.core.media.MediaType;

/**
 * An event of one call session, sent with the action "com.zalrebex.wisp.ACTION_INVITE_EVENT".
 */
public class ZangiInviteEventArgs extends ZangiEventArgs {
    private final String sessionId;
    private final InviteEventType inviteType;
    private final MediaType mediaType;
    private final String details;

    public ZangiInviteEventArgs(String sessionId, InviteEventType inviteType, MediaType mediaType, String details) {
        this.sessionId = sessionId;
        this.inviteType = inviteType;
        this.mediaType = mediaType;
        this.details = details;
    }

    private ZangiInviteEventArgs(Parcel in) {
        // Reads must follow the write order in writeToParcel; swapping any two would put values in
        // the wrong fields.
        sessionId = in.readString();
        String type = in.readString();
        // A null written for a missing enum comes back as null; a name this side's enum lacks
        // makes valueOf throw IllegalArgumentException.
        inviteType = type == null ? null : InviteEventType.valueOf(type);
        String media = in.readString();
        mediaType = media == null ? null : MediaType.valueOf(media);
        details = in.readString();
    }

    public String getSessionId() {
        return sessionId;
    }

    public InviteEventType getInviteType() {
        return inviteType;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public String getDetails() {
        return details;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sessionId);
        dest.writeString(inviteType == null ? null : inviteType.name());
        dest.writeString(mediaType == null ? null : mediaType.name());
        dest.writeString(details);
    }

    /**
     * Android finds this creator by the field name CREATOR when the extra is read back.
     */
    public static final Parcelable.Creator<ZangiInviteEventArgs> CREATOR = new Parcelable.Creator<ZangiInviteEventArgs>() {
        @Override
        public ZangiInviteEventArgs createFromParcel(Parcel in) {
            return new ZangiInviteEventArgs(in);
        }

        @Override
        public ZangiInviteEventArgs[] newArray(int size) {
            return new ZangiInviteEventArgs[size];
        }
    };
}
