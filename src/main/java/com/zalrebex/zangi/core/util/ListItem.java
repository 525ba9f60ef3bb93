package com.zalrebex.zangi.core.util;

/**
 * A row of the chat list: a conversation, or a contact or message found by a search.
 */
public interface ListItem {
    enum Type {
        CHAT_CONTACTS, ZANGI_CONTACT, ZANGI_MESSAGE
    }

    Type getType();
}
