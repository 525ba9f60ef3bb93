/*
 * Exercises message and conversation storage on a fresh database for each test. MessageStorage
 * saves and pages messages for a conversation that ConversationStore has already created, so each
 * test creates the conversation first and passes it to every insert. Conversations are linked to
 * their last message by id and sorted by last update date, and the display name is built from the
 * jid's number.
 */
package com.zalrebex.zangi.core.database.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zalrebex.zangi.core.database.TestDatabase;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageStorageTest {
    /**
     * The part before "@" becomes the display name with a leading "+", as the later checks on
     * "+37499000111" show.
     */
    private static final String JID = "37499000111@msg.example";

    private final Context context = RuntimeEnvironment.getApplication();
    private final MessageStorage messages = new MessageStorage(context);
    private final ConversationStore conversations = new ConversationStore(context);

    @After
    public void tearDown() throws Exception {
        TestDatabase.reset();
    }

    /**
     * Builds an outgoing message from "me" in the given conversation and stores it; insertMessage
     * gives the message its row id, which callers read back through getId.
     */
    private ZangiMessage save(Conversation conversation, String id, String text, long time) {
        ZangiMessage message = new ZangiMessage();
        message.setMsgId(id);
        message.setChat(conversation.getJid());
        message.setFrom("me");
        message.setTo(conversation.getJid());
        message.setMsg(text);
        message.setTime(time);
        messages.insertMessage(conversation, message);
        return message;
    }

    private static List<String> texts(List<ZangiMessage> list) {
        List<String> texts = new ArrayList<>();
        for (ZangiMessage message : list) {
            texts.add(message.getMsg());
        }
        return texts;
    }

    @Test
    public void messagesSavedAndReadBackAsPageAndBySearch() {
        Conversation conversation = conversations.getConversation(JID, false);
        for (int i = 1; i <= 5; i++) {
            // Five messages at 1000 to 5000 ms, followed by "50% off" at 6000 ms, which tests
            // wildcard escaping in search.
            save(conversation, "m" + i, "hello number " + i, 1000L * i);
        }
        save(conversation, "m6", "50% off", 6000L);

        // the newest page first, each page oldest to newest
        assertEquals(List.of("hello number 5", "50% off"), texts(messages.getChatMessages(JID, 2, 0)));
        // The offset counts from the newest message: offset 2 skips "50% off" and message 5,
        // leaving messages 3 and 4 in ascending time.
        assertEquals(List.of("hello number 3", "hello number 4"), texts(messages.getChatMessages(JID, 2, 2)));

        assertEquals(5, messages.searchMessages("hello").size());
        // "3" matches "hello number 3" although it is not at the start of the text, while "ello"
        // matches nothing, so search matches the start of any word.
        assertEquals(List.of("hello number 3"), texts(messages.searchMessages("3")));
        assertTrue(messages.searchMessages("ello").isEmpty());
        assertEquals(List.of("50% off"), texts(messages.searchMessages("50%")));
        // Unescaped, "5_" would match the "50" of "50% off"; the empty result shows "_" is taken
        // literally, just as "%" is in "50%".
        assertTrue(messages.searchMessages("5_").isEmpty());

        ZangiMessage stored = messages.getMessageByMsgId("m2");
        // A stored message records the row id of the conversation it was inserted under.
        assertEquals(conversation.getId(), stored.getConvId());
        assertEquals(2000L, (long) stored.getTime());
    }

    @Test
    public void conversationCreatedFoundByJidAndListed() {
        // No row exists until getConversation is called with false; a second call returns the same
        // id instead of creating a duplicate.
        assertNull(conversations.getConversationByJid(JID));
        Conversation created = conversations.getConversation(JID, false);
        assertTrue(created.getId() > 0);
        assertEquals(created.getId(), conversations.getConversation(JID, false).getId());

        ZangiMessage last = save(created, "m1", "hi there", 5000L);
        // The last message is found by row id, so its id and time must be set and the conversation
        // updated before getLastMessage returns "hi there".
        created.setLastMessageId(last.getId());
        created.setLastUpdateDate(last.getTime());
        conversations.updateConversation(created);

        Conversation found = conversations.getConversationByJid(JID);
        assertEquals(created.getId(), found.getId());
        assertEquals("+37499000111", found.getDisplayName());
        assertEquals("hi there", found.getLastMessage().getMsg());

        Conversation older = conversations.getConversation("37499000222@msg.example", false);
        older.setLastUpdateDate(1000L);
        // The older conversation's update date of 1000 is below the first conversation's 5000, so
        // it is listed second.
        conversations.updateConversation(older);
        List<Conversation> all = conversations.getAllConversations();
        assertEquals(2, all.size());
        assertEquals(JID, all.get(0).getJid());
        assertEquals("hi there", all.get(0).getLastMessage().getMsg());

        // deleteConversation works by jid; afterwards the jid lookup gives null.
        conversations.deleteConversation(JID);
        assertNull(conversations.getConversationByJid(JID));
    }

    @Test
    public void oneToOneChatsListedWithTheirMessagesAndTheNewestIsTheLast() {
        Conversation newer = conversations.getConversation(JID, false);
        Conversation older = conversations.getConversation("37499000222@msg.example", false);
        for (Conversation conversation : List.of(newer, older)) {
            // The first conversation gets time 5000 and the second 1000, which sets the order the
            // assertions below expect.
            long time = conversation == newer ? 5000L : 1000L;
            ZangiMessage last = save(conversation, "m" + time, "at " + time, time);
            conversation.setLastMessageId(last.getId());
            conversation.setLastUpdateDate(time);
            conversations.updateConversation(conversation);
        }

        // Conversations come back newest first, each with its display name and its last message
        // joined in.
        List<Conversation> listed = conversations.getConversationsWithMessages();
        assertEquals(2, listed.size());
        assertEquals(JID, listed.get(0).getJid());
        assertEquals("+37499000111", listed.get(0).getDisplayName());
        assertEquals("at 1000", listed.get(1).getLastMessage().getMsg());
        // getLastConversation returns the one with the latest update date, the jid with time 5000.
        assertEquals(JID, conversations.getLastConversation().getJid());
    }
}
