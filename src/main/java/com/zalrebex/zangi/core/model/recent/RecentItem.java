package com.zalrebex.zangi.core.model.recent;

import java.io.Serializable;

/**
 * One call in the call log: the number called or calling, the name shown for it, when the call
 * started, how long it lasted and which way it went. RecentStore keeps one row per call. Title,
 * text and alias are filled only for a missed-call notification and are not stored.
 */
public class RecentItem implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Which way the call went.
     */
    public enum CallType {
        INCOMING,
        OUTGOING,
        MISSED
    }

    private String number;
    private String name;
    private long date;
    private long duration;
    private CallType type;
    private String alias;
    private String title;
    private String text;

    public RecentItem() {
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * When the call started, in milliseconds since the epoch.
     */
    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    /**
     * How long the call lasted, in seconds.
     */
    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public CallType getType() {
        return type;
    }

    public void setType(CallType type) {
        this.type = type;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
