package com.zalrebex.zangi.core.model.sms;

/**
 * The user's own online status as sent to the engine: whether others may see it.
 */
public class OnlineStatus {
    private final boolean online;

    public OnlineStatus(boolean online) {
        this.online = online;
    }

    public boolean isOnline() {
        return online;
    }
}
