/*
 * Checks what ConversationLoader.loadConversationList returns for the chat list: with an empty
 * query only conversations come back, newest first, carrying unread counts; with a query, matching
 * conversations, contacts and messages come back in that order. Messages and contacts are written
 * through the storage service by two helpers, and tearDown clears the database singletons so each
 * test starts with an empty database.
 */
package com.zalrebex.wisp.utils;

import static org.junit.Assert.assertEquals;

import com.zalrebex.zangi.App;
import com.zalrebex.zangi.core.database.TestDatabase;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The chat list's rows as HistoryFragment loads them.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationLoaderTest {
    /**
     * Jids are the full number followed by a host, so a number search can match a conversation's
     * jid.
     */
    private static final String ANNA = "37499000111@msg.example";
    private static final String BOB = "37499000222@msg.example";

    @After
    public void tearDown() throws Exception {
        TestDatabase.reset();
    }

    @Test
    public void conversationsNewestFirstAndSearchFindsChatsContactsAndMessages() {
        save("m1", ANNA, false, "hi Anna", 1000L);
        save("m2", BOB, true, "hi from Bob", 2000L);
        save("m3", BOB, true, "are you there?", 3000L);
        contact(1L, "Bob Brown", "37499000222", true);
        contact(2L, "Bobby Tables", "37455000333", false);

        List<Object> all = ConversationLoader.loadConversationList("", false);
        // Bob's chat is first because its newest message (time 3000) is later than Anna's (time
        // 1000).
        assertEquals(Arrays.asList(BOB, ANNA), Arrays.asList(((Conversation) all.get(0)).getJid(), ((Conversation) all.get(1)).getJid()));
        // Bob's two messages are incoming and saved unread; Anna's only message is outgoing, so
        // her count is 0.
        assertEquals(2, ((Conversation) all.get(0)).getUnreadCount());
        assertEquals(0, ((Conversation) all.get(1)).getUnreadCount());

        // "bob" matches Bob Brown's name and the text "hi from Bob" but neither jid; "are you
        // there?" has no match.
        assertEquals(Arrays.asList("Bob Brown", "hi from Bob"), rows(ConversationLoader.loadConversationList("bob", false)));
        // The calls differ in case and in the flag; with the flag true, Bobby Tables, whose number
        // is not marked zangi, is listed too.
        assertEquals(Arrays.asList("Bob Brown", "Bobby Tables", "hi from Bob"), rows(ConversationLoader.loadConversationList("Bob", true)));
        // "0222" matches BOB's jid 37499000222 and Bob Brown's number, but none of the message
        // texts.
        assertEquals(Arrays.asList(BOB, "Bob Brown"), rows(ConversationLoader.loadConversationList("0222", false)));
    }

    /**
     * Reduces each result to its jid, contact name or message text, depending on its type, so
     * whole lists can be compared.
     */
    private static List<String> rows(List<Object> items) {
        List<String> rows = new ArrayList<>();
        for (Object item : items) {
            rows.add(item instanceof Conversation ? ((Conversation) item).getJid()
                    : item instanceof ZangiContact ? ((ZangiContact) item).getName() : ((ZangiMessage) item).getMsg());
        }
        return rows;
    }

    private static void save(String id, String chat, boolean incoming, String text, long time) {
        ZangiMessage message = new ZangiMessage();
        message.setMsgId(id);
        message.setChat(chat);
        message.setIncoming(incoming);
        // Incoming messages are saved unread and outgoing ones as read.
        message.setUnread(incoming);
        message.setMsg(text);
        message.setTime(time);
        App.getInstance().getStorageService().saveMessage(message);
    }

    private static void contact(long extId, String name, String fullNumber, boolean zangi) {
        ZangiNumber number = new ZangiNumber();
        // The display number is the full number with a leading plus sign.
        number.setNumber("+" + fullNumber);
        number.setFullNumber(fullNumber);
        number.setZangi(zangi);
        ZangiContact contact = new ZangiContact();
        contact.setExtId(extId);
        contact.setName(name);
        contact.setNumbers(Arrays.asList(number));
        App.getInstance().getStorageService().saveContact(contact, true);
    }
}
