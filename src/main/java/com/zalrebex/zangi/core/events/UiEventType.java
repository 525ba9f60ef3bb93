/*
 * Close to InviteEventType, but closing while answering is split into outgoing and incoming cases,
 * and there is no EARLY_MEDIA or INPROGRESS constant.
 */
package com.zalrebex.zangi.core.events;

/**
 * What the call screens are told about a call session.
 */
public enum UiEventType {
    LOCAL_HOLD_OK,
    REMOTE_HOLD,
    LOCAL_RESUME_OK,
    REMOTE_RESUME,
    RINGING,
    AUDIO,
    VIDEO_ON,
    NO_AUDIO,
    INFO,
    TERMINATED,
    TERMWAIT,
    CLOSE_CALL_RESULT,
    CLOSE_ANSWERING_OUTGOING,
    CLOSE_ANSWERING_INCOMING,
    POOR_CONNECTION,
    UNAVAILABLE,
    NOT_FOUND,
    INCOMPLETEADDRESS,
    REQUEST_TIME_OUT,
    NOCREDIT,
    RESULT_CALL,
    FAILED,
    BUSY,
    CONNECTED,
    MEDIA_UPDATED,
    OUTGOING,
    INCOMING
}
