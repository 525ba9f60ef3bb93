package com.zalrebex.zangi.core.events;

/**
 * What happened to a call session, as the engine reports it in an invite event.
 */
public enum InviteEventType {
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
    CLOSE_ANSWERING,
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
    EARLY_MEDIA,
    MEDIA_UPDATED,
    OUTGOING,
    INPROGRESS,
    INCOMING
}
