package com.zalrebex.wisp.utils;

import com.zalrebex.zangi.App;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.service.StorageService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The rows of the chat list, read from the storage service.
 */
public class ConversationLoader {
    // searchContacts' type: the service's users only, or every contact
    private static final int ZANGI_CONTACTS = 1;
    private static final int ALL_CONTACTS = 0;

    /**
     * Without a query: every conversation, newest first, each with its unread count. With one: the
     * conversations whose name or number holds the query (ignoring case), then the contacts it
     * finds by name or number (the service's users only, unless showAllChats), then the messages
     * with a word starting with it. The list is a new, changeable one.
     */
    public static List<Object> loadConversationList(String query, boolean showAllChats) {
        StorageService storage = App.getInstance().getStorageService();
        List<Object> items = new ArrayList<>();
        String text = query == null ? "" : query.trim().toLowerCase(Locale.getDefault());
        for (Conversation conversation : storage.getAllConversations()) {
            if (text.isEmpty() || contains(conversation.getDisplayName(), text) || contains(conversation.getNumber(), text)) {
                conversation.setUnreadCount(storage.getUnreadCount(conversation.getJid()));
                items.add(conversation);
            }
        }
        if (!text.isEmpty()) {
            items.addAll(storage.searchContacts(text, showAllChats ? ALL_CONTACTS : ZANGI_CONTACTS, true));
            items.addAll(storage.searchMessages(text));
        }
        return items;
    }

    private static boolean contains(String value, String text) {
        return value != null && value.toLowerCase(Locale.getDefault()).contains(text);
    }
}
