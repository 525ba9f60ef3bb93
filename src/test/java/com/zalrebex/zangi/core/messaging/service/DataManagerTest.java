/*
 * Exercises the storage service the engine builds, reached through App on every call. Messages
 * saved there create their conversations by chat jid and keep unread counts, profiles and contacts
 * are stored and read back, and favourites are set through the contact and cleared through the
 * contact service. Settings written before the engine stops are read back after the application is
 * created again. The database is reset after every test.
 */
package com.zalrebex.zangi.core.messaging.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalrebex.zangi.App;
import com.zalrebex.zangi.core.database.TestDatabase;
import com.zalrebex.zangi.core.enums.ContactType;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiFavoriteNumber;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.service.StorageService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/**
 * The storage service as the engine creates it.
 */
@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {
    private static final String ANNA = "37499000111@msg.example";
    private static final String BOB = "37499000222@msg.example";

    @After
    public void tearDown() throws Exception {
        TestDatabase.reset();
    }

    /**
     * Looked up on each call rather than held in a field, so after onCreate the restart test reads
     * through whatever service App then holds.
     */
    private static StorageService storage() {
        return App.getInstance().getStorageService();
    }

    /**
     * Incoming messages are saved unread and outgoing ones read, so only the incoming messages
     * count toward the unread totals.
     */
    private static ZangiMessage message(String id, String chat, boolean incoming, String text, long time) {
        ZangiMessage message = new ZangiMessage();
        message.setMsgId(id);
        message.setChat(chat);
        message.setIncoming(incoming);
        message.setUnread(incoming);
        message.setMsg(text);
        message.setTime(time);
        return message;
    }

    @Test
    public void messagesListedByConversationWithLastMessageAndUnreadCount() {
        // saveMessage creates the conversation for a new chat jid; there is no separate setup
        // step.
        storage().saveMessage(message("m1", ANNA, false, "hi Anna", 1000L));
        storage().saveMessage(message("m2", BOB, true, "hi from Bob", 2000L));
        storage().saveMessage(message("m3", BOB, true, "are you there?", 3000L));

        List<Conversation> conversations = storage().getAllConversations();
        assertEquals(2, conversations.size());
        // Bob is listed first because his last message, at 3000, is newer than Anna's at 1000.
        assertEquals(BOB, conversations.get(0).getJid());
        assertEquals("are you there?", conversations.get(0).getLastMessage().getMsg());
        assertEquals("hi Anna", conversations.get(1).getLastMessage().getMsg());
        assertEquals(2, storage().getUnreadCount(BOB));
        assertEquals(0, storage().getUnreadCount(ANNA));
        // getMessageCount totals unread messages across all chats: Bob's two incoming ones, so it
        // drops to 0 once Bob's chat is marked read.
        assertEquals(2, storage().getMessageCount());
        assertEquals(Arrays.asList("hi from Bob", "are you there?"),
                Arrays.asList(storage().getConversation(BOB, 10, 0).get(0).getMsg(), storage().getConversation(BOB, 10, 0).get(1).getMsg()));

        storage().markChatRead(BOB);
        assertEquals(0, storage().getUnreadCount(BOB));
        assertEquals(0, storage().getMessageCount());

        // Deleting the conversation removes its messages too, so Bob's page comes back empty.
        storage().deleteConversation(storage().getConversationByJid(BOB));
        assertEquals(1, storage().getAllConversations().size());
        assertTrue(storage().getConversation(BOB, 10, 0).isEmpty());
    }

    @Test
    public void profileSavedAndReadBack() {
        Profile profile = new Profile();
        profile.setFirstName("Anna");
        profile.setLastName("Smith");
        storage().saveProfileValues(profile, "37499000111");

        assertEquals("Anna", storage().getProfile("37499000111").getFirstName());
        assertEquals("Smith", storage().getProfile("37499000111").getLastName());
    }

    @Test
    public void favouriteAddedAndRemoved() {
        ZangiContact contact = new ZangiContact();
        contact.setExtId(7L);
        contact.setName("Anna");
        ZangiNumber number = new ZangiNumber();
        number.setNumber("+37499000111");
        number.setFullNumber("37499000111");
        contact.setNumbers(Arrays.asList(number));
        // The contact is stored with ext id 7 and one number, which is the id the lookups below
        // use.
        storage().saveContact(contact, true);

        contact = storage().getContactById(7L);
        // The favourite flag lives on the stored number, so the contact is read back, flagged and
        // written with updateContact.
        contact.getNumbers().get(0).setFavorite(true);
        storage().updateContact(contact, false);
        // getFavoriteNumbers returns a collection, which is turned into a list so elements can be
        // taken by index.
        List<ZangiFavoriteNumber> favorites = Arrays.asList(storage().getFavoriteNumbers(ContactType.ALL).toArray(new ZangiFavoriteNumber[0]));
        assertEquals(1, favorites.size());
        assertEquals("+37499000111", favorites.get(0).getNumber());

        App.getInstance().getContactService().removeFavorite(favorites.get(0));
        assertTrue(storage().getFavoriteNumbers(ContactType.ALL).isEmpty());
        // Removing the favourite clears the flag but keeps the number on the contact.
        assertFalse(storage().getContactById(7L).getNumbers().isEmpty());
    }

    @Test
    public void settingKeptWhenTheEngineRestarts() {
        storage().saveSetting("chat_background", "blue");
        // The second save overwrites the first, so "green" is read back after the restart.
        storage().saveSetting("chat_background", "green");
        storage().stop();

        // Creating the application again restarts the engine and its storage; the setting survives
        // because it was stored before stop.
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals("green", storage().getStringSetting("chat_background", "none"));
        // Keys never saved return the given default, for both the string and the boolean getter.
        assertEquals("none", storage().getStringSetting("missing", "none"));
        assertTrue(storage().getBoolSetting("missing", true));
    }

    @Test
    public void locationWithoutItsSeparatorFetchesNoMap() {
        ZangiMessage location = message("loc1", ANNA, true, "", 1000L);
        location.setMsgTypeByInt(3);
        // The coordinates are joined by a comma, whereas the location message sent in the
        // messaging test uses "*"; with this info downloadMapSnapshot returns false.
        location.setMsgInfo("40.1,44.5");
        assertFalse(storage().downloadMapSnapshot(location));
    }
}
