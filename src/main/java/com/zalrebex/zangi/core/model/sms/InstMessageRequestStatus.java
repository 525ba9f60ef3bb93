package com.zalrebex.zangi.core.model.sms;

/**
 * A request about a chat sent to the engine (typing, online status): the chat's jid.
 */
public class InstMessageRequestStatus {
    private final String jid;

    public InstMessageRequestStatus(String jid) {
        this.jid = jid;
    }

    public String getJid() {
        return jid;
    }
}
