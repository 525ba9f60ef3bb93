package com.zalrebex.zangi.core;

/**
 * One event from the messaging engine: its type, what an instant event is about, and its JSON payload.
 */
public class MessageEvent {
    private final MessageEventType eventType;
    private final InstMessageType instMessageType;
    private final String message;

    public MessageEvent(MessageEventType eventType, InstMessageType instMessageType, String message) {
        this.eventType = eventType;
        this.instMessageType = instMessageType;
        this.message = message;
    }

    public MessageEventType getEventType() {
        return eventType;
    }

    /**
     * Set on instant events and instant results only, else null.
     */
    public InstMessageType getInstMessageType() {
        return instMessageType;
    }

    public String getMessage() {
        return message;
    }
}
