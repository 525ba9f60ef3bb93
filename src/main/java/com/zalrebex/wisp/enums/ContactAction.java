package com.zalrebex.wisp.enums;

/** What the contact info screen does with the number the user picks. */
public enum ContactAction {
    FREE_CALL,
    FREE_VIDEO_CALL,
    CALL_OUT,
    CALL_BACK,
    CHAT_BACKGROUND,
    ADD_TO_FAVORITE,
    MESSAGE,
    INVITE
}
