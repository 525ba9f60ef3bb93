package com.zalrebex.zangi.core;

/**
 * What an instant event of the messaging engine is about: seen, online status, typing or a group command.
 */
public enum InstMessageType {
    ZLMessage_SEEN,
    ZLUser_ONLINESTATUS,
    ZLMessage_COMPOSING,
    ZLMessage_PAUSED,
    ZLChatGroup_CREATE,
    ZLChatGroup_INFO,
    ZLChatGroup_INVITE,
    ZLChatGroup_JOIN,
    ZLChatGroup_LEAVE,
    ZLChatGroup_CHANGE_GROUP_AVATAR,
    ZLChatGroup_CHANGENAME,
    ZLChatGroup_KICK
}
