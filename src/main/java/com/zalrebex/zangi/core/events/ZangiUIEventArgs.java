/*
 * Carries one call-screen event across a Parcel as five strings: session id, event type name,
 * remote jid, details and display name. writeToParcel writes them, and the private Parcel
 * constructor that CREATOR calls reads them back in the same order. getSession builds a new
 * ZangiAVSessionUI around the remote jid on each call.
 */
package com.zalrebex.zangi.core.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrebex.zangi.core.signal.ZangiAVSessionUI;

/**
 * A call event for the call screens, sent sticky with the action "com.zalrebex.wisp.ACTION_UI_EVENT".
 */
public class ZangiUIEventArgs extends ZangiEventArgs {
    public static final String EXTRA_UI_EVENT_ARGS = "com.zalrebex.wisp.UI_EVENT_ARGS";

    private final String sessionId;
    private final UiEventType eventType;
    private final String remoteJid;
    private final String details;
    private final String displayName;

    public ZangiUIEventArgs(String sessionId, UiEventType eventType, String remoteJid, String details, String displayName) {
        this.sessionId = sessionId;
        this.eventType = eventType;
        this.remoteJid = remoteJid;
        this.details = details;
        this.displayName = displayName;
    }

    /**
     * The reads must follow writeToParcel's order exactly, because Parcel strings carry no names;
     * swapping two reads would silently mix up the fields.
     */
    private ZangiUIEventArgs(Parcel in) {
        sessionId = in.readString();
        String type = in.readString();
        // A null type name gives a null event type, and a name that is no UiEventType constant
        // makes valueOf throw.
        eventType = type == null ? null : UiEventType.valueOf(type);
        remoteJid = in.readString();
        details = in.readString();
        displayName = in.readString();
    }

    public String getSessionId() {
        return sessionId;
    }

    public UiEventType getEventType() {
        return eventType;
    }

    /**
     * The remote party of the call, or null when the event names none.
     */
    public ZangiAVSessionUI getSession() {
        return remoteJid == null ? null : new ZangiAVSessionUI(remoteJid);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sessionId);
        // The enum goes in by name, so reading it back depends on the UiEventType constant names,
        // not on their order.
        dest.writeString(eventType == null ? null : eventType.name());
        dest.writeString(remoteJid);
        dest.writeString(details);
        dest.writeString(displayName);
    }

    public static final Parcelable.Creator<ZangiUIEventArgs> CREATOR = new Parcelable.Creator<ZangiUIEventArgs>() {
        @Override
        public ZangiUIEventArgs createFromParcel(Parcel in) {
            return new ZangiUIEventArgs(in);
        }

        @Override
        public ZangiUIEventArgs[] newArray(int size) {
            return new ZangiUIEventArgs[size];
        }
    };
}
