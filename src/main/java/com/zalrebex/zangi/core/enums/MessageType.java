package com.zalrebex.zangi.core.enums;

/**
 * The categories a chat's shared media is listed by (MessageStorage.getMessagesByCategory).
 */
public enum MessageType {
    MEDIA,
    FILE,
    LINK,
    ALL
}
