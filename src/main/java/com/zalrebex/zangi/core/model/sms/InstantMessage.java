package com.zalrebex.zangi.core.model.sms;

import java.io.Serializable;

/**
 * An instant event from the engine (seen receipt, typing, online status) as JSON: who it is from,
 * the chat it is about, the message, and for an online status its state and the seconds since the
 * user was last active.
 */
public class InstantMessage implements Serializable {
    private String from;
    private String alias;
    private String msgId;
    private int status;
    private long lastActivity;

    public String getFrom() {
        return from;
    }

    public String getAlias() {
        return alias;
    }

    public String getMsgId() {
        return msgId;
    }

    public int getStatus() {
        return status;
    }

    public long getLastActivity() {
        return lastActivity;
    }
}
